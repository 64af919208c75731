/*
 * Shows the signed-in user's referral history as a list grouped by date, inside the shared drawer
 * screen. onCreate builds the screen, wires the date pickers and the search button, and then calls
 * Volley_History once. Volley_History sends a GET request with the from/to range and parses the
 * JSON array it gets back into the obj1–obj5 lists, using the same index i for every list. It then
 * draws a date header and one row per referral into ntcontainer. A failed request schedules the
 * same load again through retryLater.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

public class HistoryReferral extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drawer shell is set first and the passbook layout is inflated into its stub. The
        // stub must be inflated before any findViewById below, or views such as from, to and
        // ntcontainer would not be found.
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_passbook);
        viewStub.inflate();

        // Hidden only when the inflated layout has this view; the null check lets the activity
        // work with a layout that lacks it.
        LinearLayout layout_status = findViewById(R.id.layout_status);
        if (layout_status != null) {
            layout_status.setVisibility(View.GONE);
        }

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        menu_entries();
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.heading).setText("Referrals");
        tv(R.id.top_txt2).setText("Referral History");
        findViewById(R.id.nav2).setBackgroundColor(getResources().getColor(R.color.red_50));

        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from),"dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to),"dd/MM/yyyy"));

        // from and to are reset before the conversion. If only the second outdate throws, from
        // keeps its converted value and to stays empty; both are then sent as the b and c
        // parameters.
        findViewById(R.id.search).setOnClickListener(view -> {
            from = "";
            to = "";
            try {
                from = outdate(edt(R.id.from).getText().toString());
                to   = outdate(edt(R.id.to).getText().toString());
            }
            catch (Exception e){}

            Volley_History();
        });

        // The first load uses from and to as they already stand, because the search button has not
        // set them yet.
        Volley_History();
    }

    void Volley_History() {
        final Typeface font1    = Typeface.createFromAsset(getAssets(),"font1.ttf");
        final Typeface fontbold = Typeface.createFromAsset(getAssets(),"fontbold.ttf");

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout ntcontainer = findViewById(R.id.ntcontainer);
        ntcontainer.removeAllViews();

        vtv(R.id.loading).setText("Loading...");
        // a carries the stored user ID, and b and c carry the range, empty when no range has been
        // chosen.
        String url    = getShared("host") + "referralHistory.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to;

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    vtv(R.id.loading).setText("No Referrals Found");
                    // rows an earlier reply drew go, so only this reply's rows show
                    ntcontainer.removeAllViews();

                    // Drops the last two characters and closes the text with "]". For example,
                    // [{"x":1},] becomes [{"x":1}]. A reply that is not then a JSON array fails at
                    // getAsJsonArray, and the outer catch only logs it.
                    String jsonSTR = response.substring(0, response.length() - 2) + "]";
                    JsonElement jelement = new JsonParser().parse(jsonSTR);

                    JsonArray jsonArray = jelement.getAsJsonArray();
                    int count = jsonArray.size();

                    String prevday = "";
                    // drop rows of an earlier search so indices match this response
                    obj1.clear();
                    obj2.clear();
                    obj3.clear();
                    obj4.clear();
                    obj5.clear();
                    for (int i = 0; i < count; i++) {

                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        // toString on a JSON string keeps its quotes, so substring(1, length-1)
                        // removes them: "\"abc\"" becomes abc.
                        obj1.add(jsonObject.get("add_date").toString().substring(1, jsonObject.get("add_date").toString ().length() - 1));
                        obj2.add(jsonObject.get("add_time").toString().substring(1, jsonObject.get("add_time").toString ().length() - 1));
                        obj3.add(jsonObject.get("username").toString().substring(1, jsonObject.get("username").toString ().length() - 1));
                        obj4.add(jsonObject.get("referral").toString().substring(1, jsonObject.get("referral").toString ().length() - 1));
                        obj5.add(jsonObject.get("status").toString().substring(1, jsonObject.get("status").toString ().length() - 1));
                    }

                    try {
                        // The date fields show the first row's date as to and the last row's as
                        // from. When there are no rows, get(0) throws, the inner catch logs it,
                        // and "No Referrals Found" stays visible.
                        edt(R.id.to).setText(indate(obj1.get(0)));
                        edt(R.id.from).setText(indate(obj1.get(count-1)));

                        for (int i = 0; i < count; i++) {

                            // A header is added only when the date differs from the previous
                            // row's. Consecutive rows with the same date share one header, but the
                            // same date coming back after a different one gets a second header.
                            if(!prevday.equals(obj1.get(i))){
                                prevday = obj1.get(i);
                                View view = inflater.inflate(R.layout.datstamp, null);
                                TextView dat = view.findViewById(R.id.date);
                                dat.setTypeface(font1);
                                dat.setText(Html.fromHtml(cmp1(obj1.get(i))));
                                ntcontainer.addView(view);
                            }

                            View view = inflater.inflate(R.layout.row, null);
                            TextView cnt1 = view.findViewById(R.id.cnt1);
                            cnt1.setTypeface(font1);
                            TextView cnt2 = view.findViewById(R.id.cnt2);
                            cnt2.setTypeface(font1);
                            TextView cnt3 = view.findViewById(R.id.cnt3);
                            cnt3.setTypeface(fontbold);
                            ImageView imageView = view.findViewById(R.id.icon);

                            imageView.setImageResource(R.drawable.addperson1);

                            cnt1.setText(Html.fromHtml(obj3.get(i) + " Joined using your code."));
                            cnt2.setText(Html.fromHtml(cmp2(obj2.get(i))));
                            // The reward is shown in green with a leading plus, for example +50.
                            cnt3.setText(Html.fromHtml("<font color=#008000>+" + obj4.get(i)));

                            ntcontainer.addView(view);
                            // Hides the loading text once at least one row has been drawn; runs
                            // again on each later row.
                            findViewById(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                        Log.e("ERROR", e.getMessage());
                    }

                } catch (Exception e) {
                    log("VOLLEY_ERROR","Error :"+"LINE " + e.getStackTrace ()[0] + " : " + e.getMessage ());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Calls Volley_History again, which clears the list and shows "Loading..." before
                // sending a new request.
                retryLater(() -> Volley_History());
            }
        });
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Home is opened after the default back handling finishes this screen.
        startActivityFade(Home.class);
    }
}
