/*
 * Shows the user's deposit records as rows grouped under date headers, inside the drawer screen
 * with the passbook layout inflated into it. onCreate builds the screen, wires the two date fields
 * and the search button, then calls Volley_History once. Search turns the picked dates into the
 * inherited from and to fields and calls it again. Volley_History empties the list and sends a GET
 * to addHistory.php with the user id and range. On a reply it fills the inherited lists obj1 to
 * obj4 in step and draws from them by shared index, so the four lists must stay the same length.
 */
package com.synerix.king.Activities;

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

public class HistoryAdd extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout has to be set before include_layout is looked up, and every id used
        // later exists only after the stub below is inflated.
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_passbook);viewStub.inflate();
        findViewById(R.id.top_ic).setOnClickListener(v-> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname),tv(R.id.unumber));
        menu_entries();
        tv(R.id.top_txt2).setText("Passbook");
        findViewById(R.id.nav2).setBackgroundColor(getResources().getColor(R.color.red_50));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);


        tv(R.id.heading).setText("Deposits");
        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from), "dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to), "dd/MM/yyyy"));
        findViewById(R.id.search).setOnClickListener(view -> {
            // Both values are reset first. If outdate throws on the from text, both stay empty. If
            // it throws only on the to text, from keeps its converted value and to stays empty.
            // The request is sent either way.
            from = "";
            to = "";
            try {
                from = outdate(edt(R.id.from).getText().toString());
                to = outdate(edt(R.id.to).getText().toString());
            } catch (Exception e) {
            }
            Volley_History();
        });
        // The first load sends whatever from and to hold at this point.
        Volley_History();
    }

    void Volley_History() {
        // Both fonts are read from assets again on every call, including each retry.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout container = findViewById(R.id.ntcontainer);
        container.removeAllViews();
        vtv(R.id.loading).setText("Loading...");

        // Values are joined without URL encoding; when from and to are empty the query ends in
        // b=&c=.
        String url = getShared("host") +"addHistory.php?a="+getShared("userID")+"&b="+from+"&c="+to;

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The empty-result text is set before any row is built. It stays on
                            // screen when nothing is drawn, because the loading view is hidden
                            // only inside the row loop.
                            vtv(R.id.loading).setText("No Deposits Found");
                            // rows an earlier reply drew go, so only this reply's rows show
                            container.removeAllViews();
                            // The last two characters of the body are cut and a ] is appended, so
                            // parsing works only when what remains is a JSON array missing just
                            // its closing bracket. A body shorter than two characters throws here
                            // and reaches the outer catch.
                            response = response.substring(0, response.length() - 2);
                            response += "]";
                            JsonElement root = new JsonParser().parse(response);
                            JsonArray jsonArray = root.getAsJsonArray();
                            int count = jsonArray.size();

                            String prevday = "";
                            // drop rows of an earlier search so indices match this response
                            obj1.clear();
                            obj2.clear();
                            obj3.clear();
                            obj4.clear();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                // toString gives a string value in its quoted JSON form, and the
                                // substring strips the first and last character, so "abc" becomes
                                // abc. Escape sequences stay as written, and a missing key throws
                                // a NullPointerException into the outer catch.
                                obj1.add(jsonObject.get("add_date").toString().substring(1, jsonObject.get("add_date").toString().length() - 1));
                                obj2.add(jsonObject.get("add_time").toString().substring(1, jsonObject.get("add_time").toString().length() - 1));
                                obj3.add(jsonObject.get("addedBy").toString().substring(1, jsonObject.get("addedBy").toString().length() - 1));
                                obj4.add(jsonObject.get("add_points").toString().substring(1, jsonObject.get("add_points").toString().length() - 1));
                            }
                            try {
                                // The first record's date goes into the to field and the last
                                // record's into from. With zero records get(0) throws, the inner
                                // catch logs it, and only the No Deposits Found text remains.
                                edt(R.id.to).setText(indate(obj1.get(0)));
                                edt(R.id.from).setText(indate(obj1.get(count - 1)));
                                for (int i = 0; i < count; i++) {

                                    // A header is added whenever a date differs from the one
                                    // before it. Dates A, A, B give header A, two rows, header B,
                                    // one row, while A, B, A would show header A twice.
                                    if (!prevday.equals(obj1.get(i))) {
                                        prevday = obj1.get(i);
                                        View view = inflater.inflate(R.layout.datstamp, null);

                                        TextView dat = view.findViewById(R.id.date);
                                        dat.setTypeface(typeface);
                                        dat.setText(Html.fromHtml(cmp1(obj1.get(i))));
                                        container.addView(view);

                                    }
                                    View view = inflater.inflate(R.layout.row, null);

                                    TextView cnt1 = view.findViewById(R.id.cnt1);
                                    cnt1.setTypeface(typeface);

                                    TextView cnt2 = view.findViewById(R.id.cnt2);
                                    cnt2.setTypeface(typeface);

                                    TextView cnt3 = view.findViewById(R.id.cnt3);
                                    cnt3.setTypeface(fontbold);

                                    String color = "007d00";
                                    // Records whose label contains Pending get the second colour;
                                    // all others keep the first.
                                    if (obj3.get(i).contains("Pending"))
                                        color = "8e8900";

                                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.add);
                                    // Each <br> in the label becomes a space before the HTML is
                                    // rendered, so the label shows no line break.
                                    cnt1.setText(Html.fromHtml(obj3.get(i).replace("<br>", " ")));

                                    cnt2.setText(Html.fromHtml(cmp2(obj2.get(i))));

                                    // The font tag is left open, so Html.fromHtml colours the plus
                                    // sign and the whole amount.
                                    cnt3.setText(Html.fromHtml("<font color=#" + color + ">+" + obj4.get(i)));

                                    container.addView(view);
                                    // This runs for every row, but it first hides the loading text
                                    // once one row is on screen.
                                    findViewById(R.id.loading).setVisibility(View.GONE);
                                }

                            } catch (Throwable t) {
                                Log.e("ERROR", "LINE " + t.getStackTrace()[0] + " : " + t.getMessage());
                            }
                        } catch (Exception e) {
                            log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error reissues the request three seconds later with the
                        // same from/to, clearing the list again.
                        retryLater(() -> Volley_History());
                    }
                }
        );
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Home is opened after the inherited back handling has run.
        startActivityFade(Home.class);
    }

}
