/*
 * Shows the signed-in user's bid history as a dated list inside the drawer screen, filtered by an
 * optional date range. onCreate inflates the passbook layout into the stub, wires the toolbar and
 * the From/To date pickers, and loads once at start. Volley_History sends a GET built from the
 * shared host, user ID and the from/to fields, then parses the reply into eight parallel lists. It
 * draws one row per bid, with a date header before each run of same-date rows. On a network error
 * it schedules itself again.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class HistoryPlay extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        // The layout must be set before inflate(); the passbook views such as ntcontainer and the
        // date fields only exist after this call.
        viewStub.setLayoutResource(R.layout.activity_passbook);
        viewStub.inflate();

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        menu_entries();
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.heading).setText("Biddings");
        tv(R.id.top_txt2).setText("Passbook");

        findViewById(R.id.nav2).setBackgroundColor(getResources().getColor(R.color.red_50));

        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from), "dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to), "dd/MM/yyyy"));
        findViewById(R.id.search).setOnClickListener(view -> {
            // Both bounds are reset first, so a failed conversion sends empty bounds (or only
            // from, if to fails) rather than the previous search's values.
            from="";to="";
            try {
            from = outdate(edt(R.id.from).getText().toString());
            to = outdate(edt(R.id.to).getText().toString()); }
            catch (Exception e){}
            // Runs even when conversion failed, so a bad date still triggers a fetch with whatever
            // bounds were set.
            Volley_History();
        });
        Volley_History();
    }

    void Volley_History() {
        Typeface type = Typeface.createFromAsset(getAssets(), "font1.ttf");
        Typeface type2 = Typeface.createFromAsset(getAssets(), "fontbold.ttf");
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout ntcontainer = findViewById(R.id.ntcontainer);
        // Clearing here removes the old rows as soon as a new search starts, before the reply
        // arrives.
        ntcontainer.removeAllViews();
        vtv(R.id.loading).setText("Loading...");
        // from and to are read when the URL is built, so a retry picks up the current field
        // values.
        String url = (getShared("host") + "playingHistory.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to);
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            vtv(R.id.loading).setText("No Bids Found");
                            // rows an earlier reply drew go, so only this reply's rows show
                            ntcontainer.removeAllViews();

                            // Drop the last two characters and close the JSON array
                            String ResponseFinal = response;
                            // For example, a body ending in ",]" such as [{a},] becomes [{a} and
                            // then [{a}] below.
                            ResponseFinal = ResponseFinal.substring(0, ResponseFinal.length() - 2);
                            ResponseFinal = ResponseFinal + "]";
                            int i;
                            JsonElement jelement = new JsonParser().parse(ResponseFinal);
                            JsonArray itemsArray = jelement.getAsJsonArray();
                            String prevday = "";
                            // The lists are shared fields; clearing them keeps repeated searches
                            // from appending onto earlier results.
                            obj1.clear();
                            obj2.clear();
                            obj3.clear();
                            obj4.clear();
                            obj5.clear();
                            obj6.clear();
                            obj7.clear();
                            obj8.clear();
                            for (i = 0; i < itemsArray.size(); i++) {
                                JsonObject jsonObject = itemsArray.get(i).getAsJsonObject();
                                // toString() of a JSON string keeps its quotes, so substring(1,
                                // length-1) strips them: "\"250\"" becomes 250. A missing key
                                // makes get() return null and throws, which the outer catch logs.
                                obj1.add(jsonObject.get("bid_name").toString().substring(1,jsonObject.get("bid_name").toString().length()-1));
                                obj2.add(jsonObject.get("bid_date").toString().substring(1,jsonObject.get("bid_date").toString().length()-1));
                                obj3.add(jsonObject.get("bid_type").toString().substring(1,jsonObject.get("bid_type").toString().length()-1));
                                obj4.add(jsonObject.get("bid_subtype").toString().substring(1,jsonObject.get("bid_subtype").toString().length()-1));
                                obj5.add(jsonObject.get("number").toString().substring(1,jsonObject.get("number").toString().length()-1));
                                obj6.add(jsonObject.get("amount").toString().substring(1,jsonObject.get("amount").toString().length()-1));
                                obj7.add(jsonObject.get("total").toString().substring(1,jsonObject.get("total").toString().length()-1));
                                obj8.add(jsonObject.get("bid_time").toString().substring(1,jsonObject.get("bid_time").toString().length()-1));
                            }
                            try {
                                // The loop has left i equal to the item count, so i-1 is the last
                                // index; the first item's date fills To and the last item's fills
                                // From. An empty array throws here, skipping all rows, and the "No
                                // Bids Found" text stays.
                                edt(R.id.to).setText(indate(obj2.get(0)));
                                edt(R.id.from).setText(indate(obj2.get(i-1)));
                                for (i = 0; i < itemsArray.size(); i++) {
                                    // A header is added only when the date differs from the
                                    // previous row's, so only consecutive rows sharing a date fall
                                    // under one header.
                                    if (!(prevday.equals(obj2.get(i)))) {
                                        prevday = (obj2.get(i));
                                        final View child1 = inflater.inflate(R.layout.datstamp, null);
                                        TextView dat = child1.findViewById(R.id.date);
                                        dat.setTypeface(type);
                                        dat.setText(Html.fromHtml(cmp1(obj2.get(i))));
                                        ntcontainer.addView(child1);
                                    }
                                    final View child = inflater.inflate(R.layout.row, null);
                                    TextView cnt1 = child.findViewById(R.id.cnt1);
                                    cnt1.setTypeface(type);
                                    TextView cnt2 = child.findViewById(R.id.cnt2);
                                    cnt2.setTypeface(type);
                                    TextView cnt3 = child.findViewById(R.id.cnt3);
                                    cnt3.setTypeface(type2);
                                    ImageView icon = child.findViewById(R.id.icon);
                                    icon.setImageResource(R.drawable.bid);
                                    icon.setBackgroundColor(Color.parseColor("#FFEBEE"));
                                    cnt1.setText(Html.fromHtml("Bid on " + obj1.get(i) + ", Num - " + obj5.get(i)));
                                    cnt2.setText(Html.fromHtml(obj3.get(i) + " " + obj4.get(i) + ", " + cmp2(obj8.get(i))));
                                    // The amount is always shown in red with a leading minus sign.
                                    cnt3.setText(Html.fromHtml("<font color=#ff1100>-" + obj6.get(i)));
                                    ntcontainer.addView(child);
                                    // Hides the loading text once the first row is drawn; with no
                                    // rows it stays visible.
                                    findViewById(R.id.loading).setVisibility(View.GONE);
                                }
                            } catch (Throwable e) {
                                // Catches Throwable so a failure while drawing keeps the rows
                                // already added and only logs the first stack frame.
                                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                            }
                        } catch (Exception e) {
                            log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            // Retry the request on failure
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Calls Volley_History again, which rebuilds the URL and clears the container
                // again.
                retryLater(() -> Volley_History());
            }
        });
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens Home with a fade after the default back handling.
        startActivityFade(Home.class);
    }

}
