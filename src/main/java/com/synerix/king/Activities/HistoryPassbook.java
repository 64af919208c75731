/*
 * Shows all of the user's transactions with a running balance per record, grouped under date
 * headers, inside the drawer screen with the passbook layout. The setup and search wiring match
 * the deposit and withdrawal screens. This screen also hides the status row and requests
 * passBook.php. The reply fills five inherited lists, obj1 to obj5, in step. Each record is drawn
 * as a passbook_row holding the label with its time, the amount and the balance. Volley errors are
 * passed to retryLater, which calls Volley_History again.
 */
package com.synerix.king.Activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class HistoryPassbook extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_passbook);viewStub.inflate();
        // The status row is hidden only if the inflated layout has one; the null check keeps a
        // layout without it from crashing here.
        LinearLayout layout_status = findViewById(R.id.layout_status);
        if (layout_status != null) {
            layout_status.setVisibility(View.GONE);
        }
        findViewById(R.id.top_ic).setOnClickListener(v-> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname),tv(R.id.unumber));
        menu_entries();

        tv(R.id.top_txt2).setText("Passbook");
        findViewById(R.id.nav2).setBackgroundColor(getResources().getColor(R.color.red_50));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.heading).setText("All Transactions");
        edt(R.id.from).setOnClickListener(view -> date_dialog(edt(R.id.from), "dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener(view -> date_dialog(edt(R.id.to), "dd/MM/yyyy"));
        findViewById(R.id.search).setOnClickListener(view -> {
            // If converting the from text fails, both fields stay empty. If only the to text
            // fails, just to stays empty. The request is made in every case.
            from = "";
            to = "";
            try {
                from = outdate(edt(R.id.from).getText().toString());
                to = outdate(edt(R.id.to).getText().toString());
            } catch (Exception e) {
            }
            Volley_History();
        });
        // The first request uses whatever from and to already hold.
        Volley_History();
    }

    void Volley_History() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout container = findViewById(R.id.ntcontainer);
        container.removeAllViews();
        vtv(R.id.loading).setText("Loading...");

        // The user id and range are appended without encoding; empty from and to leave the range
        // parameters blank.
        String url = getShared("host") + "passBook.php?a=" + getShared("userID") + "&b=" + from + "&c=" + to;

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // This text shows only when no row gets drawn, because the loop below
                            // hides the loading view once it adds a row.
                            vtv(R.id.loading).setText("No Transactions Found");
                            // rows an earlier reply drew go, so only this reply's rows show
                            container.removeAllViews();
                            // The body loses its last two characters and gains a closing ], so
                            // only an array missing just that bracket parses. Short or other
                            // bodies throw into the outer catch.
                            response = response.substring(0, response.length() - 2);
                            response += "]";
                            JsonElement root = new JsonParser().parse(response);
                            JsonArray jsonArray = root.getAsJsonArray();
                            int count = jsonArray.size();

                            // drop rows of an earlier search so indices match this response
                            obj1.clear();
                            obj2.clear();
                            obj3.clear();
                            obj4.clear();
                            obj5.clear();
                            for (int i = 0; i < count; i++) {
                                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                // getAsString returns the plain string value with quotes removed
                                // and escapes decoded. A missing key gives null and a
                                // NullPointerException that the outer catch logs.
                                obj1.add(jsonObject.get("add_date").getAsString());
                                obj2.add(jsonObject.get("add_time").getAsString());
                                obj3.add(jsonObject.get("add_points").getAsString());
                                obj4.add(jsonObject.get("Balance").getAsString());
                                obj5.add(jsonObject.get("added_by").getAsString());
                            }
                            // Starting from "0" rather than empty still puts a header before the
                            // first record, unless that record's date is "0".
                            String prevday = "0";
                            try {
                                // Newest and oldest are read from the first and last records,
                                // which assumes the array's order. Zero records make get(0) throw
                                // into the inner catch, leaving No Transactions Found.
                                edt(R.id.to).setText(indate(obj1.get(0)));
                                edt(R.id.from).setText(indate(obj1.get(count - 1)));
                                for (int i = 0; i < count; i++) {

                                    // A header is added each time the date changes from the
                                    // previous record: A, A, B gives two headers and three rows.
                                    if (!prevday.equals(obj1.get(i))) {
                                        prevday = obj1.get(i);
                                        View view = inflater.inflate(R.layout.datstamp, null);

                                        TextView dat = view.findViewById(R.id.date);
                                        dat.setTypeface(typeface);
                                        dat.setText(Html.fromHtml(cmp1(obj1.get(i))));
                                        container.addView(view);
                                    }

                                    View view = inflater.inflate(R.layout.passbook_row, null);

                                    TextView cnt1 = view.findViewById(R.id.cnt1);
                                    cnt1.setTypeface(typeface);

                                    // For a label like X Acc No 12, Y, only the part before the
                                    // first comma is kept and its <br> become spaces, giving X Acc
                                    // No 12. The time is then added on a new, smaller line.
                                    if (obj5.get(i).contains("Acc No") && obj5.get(i).contains(",")) {
                                        cnt1.setText(Html.fromHtml(obj5.get(i).substring(0, obj5.get(i).indexOf(",")).replace("<br>", " ") + "<br></font><small>" + cmp2(obj2.get(i))));
                                    } else {
                                        // Other labels are shown whole, with any <br> kept as line
                                        // breaks, followed by the smaller time line.
                                        cnt1.setText(Html.fromHtml(obj5.get(i) + "<br><small>" + cmp2(obj2.get(i))));
                                    }
                                    TextView cnt2 = view.findViewById(R.id.cnt2);
                                    cnt2.setTypeface(fontbold);
                                    // The amount is shown bold as sent, with no sign or colour
                                    // added, unlike the deposit and withdrawal rows.
                                    cnt2.setText(Html.fromHtml("<b>" + obj3.get(i)));

                                    TextView bal = view.findViewById(R.id.bal);
                                    bal.setTypeface(typeface);
                                    bal.setText(Html.fromHtml("Balance : <b>" + obj4.get(i)));
                                    container.addView(view);
                                    // This is called on each row; the first call hides the loading
                                    // text and later ones change nothing.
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
                        // Any Volley error resends the same request three seconds later, clearing
                        // the list and showing Loading... again.
                        retryLater(() -> Volley_History());
                    }
                }
        );
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the inherited back handling runs, Home is opened with a fade.
        startActivityFade(Home.class);
    }

}
