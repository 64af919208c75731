/*
 * Shows a result chart. It loads rows of games, results and dates from the server, either
 * unfiltered or between two picked dates, and builds a table that inflates a month heading
 * whenever the month changes and one row per date. Columns come from the stored game list split on
 * semicolons. Each row looks up its values by game name, so rows that list games in a different
 * order still line up. Parsed rows go into three parallel lists (names, values, dates) that the
 * render loop reads by the same index.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Chart extends MainActivity {

    /**
     * Row count of the latest successful parse and the bound of the render loop. It is set before
     * the lists are refilled.
     */
    int count;
    /**
     * Semicolon-separated game names whose order fixes the columns cnt0 onward; for example "A;B"
     * shows two columns.
     */
    String Gamestodisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);
        // The drawer layout hosts this screen's content, which is inflated into the stub.
        viewStub = findViewById(R.id.include_layout);


        // layout setup ------------------------------------
        viewStub.setLayoutResource(R.layout.activity_chart);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (null != layoutStatus) {
            layoutStatus.setVisibility(View.GONE);
        }

        // update data and click functions starts --------------------------
        findViewById(R.id.top_ic).setOnClickListener((v) -> {
            dl(R.id.drawer_layout).openDrawer(GravityCompat.START);
        });
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);

        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.top_txt2).setText("Result Chart");
        // Uppercased once here. Matching at render time uses exact string equality, so server game
        // names only match if they are uppercase too.
        Gamestodisplay = getShared("gametodisplay").toUpperCase();

        // date selection dialog --------------------------
        edt(R.id.from).setOnClickListener((view) -> date_dialog(edt(R.id.from), "dd/MM/yyyy"));
        edt(R.id.to).setOnClickListener((view) -> date_dialog(edt(R.id.to), "dd/MM/yyyy"));

        // click search --------------------------
        findViewById(R.id.search).setOnClickListener((view) -> {
            try {
                // Both picked dates pass through outdate; any exception is swallowed, so no
                // request is made.
                Volley_Extract(getShared("host") + "Chart.php?b="
                        + outdate(edt(R.id.from).getText().toString()) + "&c="
                        + outdate(edt(R.id.to).getText().toString()));
            } catch (Exception e) {
            }
        });

        // loading data ---------------------------------
        Volley_Extract(getShared("host") + "Chart.php?b=&c=");

    }

    /**
     * Clears the table, shows "Finding..." and queues a GET request; Volley delivers the response
     * on the main thread. Parsing and rendering sit in separate try blocks, so a parse failure
     * still lets rendering run with the count and lists left by the last successful parse.
     */
    void Volley_Extract(String source_link) {

        LinearLayout childcontainer = findViewById(R.id.ntcontainer);
        childcontainer.removeAllViews();
        vtv(R.id.loading).setText("Finding...");

        StringRequest mStringRequest = new StringRequest(
                Request.Method.GET, source_link,

                response -> {
                    try {
                        try {
                            // Set first; it stays visible only if the render loop never runs,
                            // because each loop pass hides it.
                            vtv(R.id.loading).setText("No Results Found");

                            // Replaces the last two characters with a closing bracket, so a body
                            // ending in "},]" becomes "}]" before parsing.
                            String json = response.substring(0, response.length() - 2) + "]";
                            JsonElement jelement = new JsonParser().parse(json);
                            JsonArray jarray = jelement.getAsJsonArray();
                            count = jarray.size();
                            // drop rows of an earlier search so indices match this response
                            obj1.clear();
                            obj2.clear();
                            obj3.clear();
                            for (int i = 0; i < count; i++) {
                                JsonObject jobject = jarray.get(i).getAsJsonObject();
                                obj1.add(jobject.get("Games").getAsString());
                                obj2.add(jobject.get("Results").getAsString());
                                obj3.add(jobject.get("Date").getAsString());
                            }
                            // The date fields are reset to the first and last row dates. On an
                            // empty array this get(0) throws after the lists were cleared and
                            // count set to 0, so nothing renders and "No Results Found" stays.
                            tv(R.id.from).setText(indate(jarray.get(0).getAsJsonObject().get("Date").getAsString()));
                            tv(R.id.to).setText(indate(jarray.get(jarray.size() - 1).getAsJsonObject().get("Date").getAsString()));
                        } catch (Exception t) {
                            // Logs only the top stack frame and the message.
                            Log.e("ERROR 1", "LINE " + t.getStackTrace()[0] + " : " + t.getMessage());
                        }

                        try {

                            // heading_loading_children ---------------------------------------
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
                            Typeface fontbold = Typeface.createFromAsset(getAssets(), "fontbold.ttf");


                            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout container = findViewById(R.id.ntcontainer);
                            container.removeAllViews();
                            // Despite its name, this holds the month, characters 5–7 of a
                            // yyyy-MM-dd date. A heading is inserted whenever a row's month
                            // differs from the previous row's, for example 03 then 04, so the rows
                            // must arrive grouped by month.
                            String prevday = "";
                            for (int i = 0; i < count; i++) {
                                // Hidden on every pass; it stays visible only when count is 0.
                                findViewById(R.id.loading).setVisibility(View.GONE);
                                if (!prevday.equals(obj3.get(i).substring(5, 7))) {
                                    prevday = obj3.get(i).substring(5, 7);
                                    final View itemView = layoutInflater.inflate(R.layout.chart_head, null);

                                    // Twelve slots: ten game columns, then the date and day cells.
                                    TextView[] cnt = new TextView[10 + 2];
                                    String[] Games_todisplay = (Gamestodisplay.split(";"));
                                    cnt[0] = itemView.findViewById(R.id.cnt0);
                                    cnt[0].setTypeface(typeface);

                                    cnt[1] = itemView.findViewById(R.id.cnt1);
                                    cnt[1].setTypeface(typeface);

                                    cnt[2] = itemView.findViewById(R.id.cnt2);
                                    cnt[2].setTypeface(typeface);

                                    cnt[3] = itemView.findViewById(R.id.cnt3);
                                    cnt[3].setTypeface(typeface);

                                    cnt[4] = itemView.findViewById(R.id.cnt4);
                                    cnt[4].setTypeface(typeface);

                                    cnt[5] = itemView.findViewById(R.id.cnt5);
                                    cnt[5].setTypeface(typeface);

                                    cnt[6] = itemView.findViewById(R.id.cnt6);
                                    cnt[6].setTypeface(typeface);

                                    cnt[7] = itemView.findViewById(R.id.cnt7);
                                    cnt[7].setTypeface(typeface);

                                    cnt[8] = itemView.findViewById(R.id.cnt8);
                                    cnt[8].setTypeface(typeface);

                                    cnt[9] = itemView.findViewById(R.id.cnt9);
                                    cnt[9].setTypeface(typeface);

                                    cnt[10] = itemView.findViewById(R.id.date);
                                    cnt[10].setTypeface(typeface);
                                    // In a heading, the date cell shows the year, which is the
                                    // first four characters.
                                    cnt[10].setText(Html.fromHtml("<b>" + obj3.get(i).substring(0, 4)));

                                    cnt[11] = itemView.findViewById(R.id.day);
                                    cnt[11].setTypeface(typeface);
                                    cnt[11].setText(Html.fromHtml("<b>" + "Day"));

                                    // Writes the column labels. An eleventh or twelfth name would
                                    // overwrite the date or day label, and any later name hits the
                                    // array bound and is skipped by the empty catch.
                                    for (int t = 0; t < Games_todisplay.length; t++) {
                                        try {
                                            cnt[t].setVisibility(View.VISIBLE);
                                            cnt[t].setText(Html.fromHtml("<b>" + Games_todisplay[t]));
                                        } catch (Exception e) {
                                        }
                                    }
                                    TextView heading = itemView.findViewById(R.id.heading);
                                    heading.setTypeface(fontbold);
                                    // cmp3 receives the month number minus one, for example "04"
                                    // gives "3"; the year follows after a dash.
                                    heading.setText(Html.fromHtml(cmp3(String.valueOf(Integer.parseInt(obj3.get(i).substring(5, 7)) - 1)) + " - " + obj3.get(i).substring(0, 4)));
                                    container.addView(itemView);
                                }
                                final View itemView = layoutInflater.inflate(R.layout.chart_row, null);

                                TextView[] cnt = new TextView[10 + 2];
                                cnt[0] = itemView.findViewById(R.id.cnt0);
                                cnt[0].setTypeface(typeface);

                                cnt[1] = itemView.findViewById(R.id.cnt1);
                                cnt[1].setTypeface(typeface);

                                cnt[2] = itemView.findViewById(R.id.cnt2);
                                cnt[2].setTypeface(typeface);

                                cnt[3] = itemView.findViewById(R.id.cnt3);
                                cnt[3].setTypeface(typeface);

                                cnt[4] = itemView.findViewById(R.id.cnt4);
                                cnt[4].setTypeface(typeface);

                                cnt[5] = itemView.findViewById(R.id.cnt5);
                                cnt[5].setTypeface(typeface);

                                cnt[6] = itemView.findViewById(R.id.cnt6);
                                cnt[6].setTypeface(typeface);

                                cnt[7] = itemView.findViewById(R.id.cnt7);
                                cnt[7].setTypeface(typeface);

                                cnt[8] = itemView.findViewById(R.id.cnt8);
                                cnt[8].setTypeface(typeface);

                                cnt[9] = itemView.findViewById(R.id.cnt9);
                                cnt[9].setTypeface(typeface);

                                cnt[10] = itemView.findViewById(R.id.date);
                                cnt[10].setTypeface(typeface);

                                cnt[11] = itemView.findViewById(R.id.day);
                                cnt[11].setTypeface(typeface);

                                String AllGames = obj1.get(i);
                                String AllValues = obj2.get(i);

                                String[] Gamesplit = AllGames.split(";");
                                String[] Valuesplit = AllValues.split(";");
                                String[] Games_todisplay = (Gamestodisplay.split(";"));
                                String[] Ordered_values = new String[Games_todisplay.length];
                                for (int t = 0; t < Games_todisplay.length; t++) {
                                    try {
                                        cnt[t].setVisibility(View.VISIBLE);
                                        // Finds the column's game in this row's game list and
                                        // takes the value at the same position. With Games "B;A",
                                        // Results "7;5" and display "A;B", column 0 shows 5 and
                                        // column 1 shows 7. A game missing from the row gives
                                        // indexOf -1, which throws, and the cell keeps its layout
                                        // text.
                                        Ordered_values[t] = Valuesplit[Arrays.asList(Gamesplit).indexOf(Games_todisplay[t])];
                                        cnt[t].setText(Html.fromHtml(Ordered_values[t]));
                                    } catch (Exception e) {
                                    }
                                }
                                // Shows the date as day/month, taken from positions 8–10 and 5–7.
                                cnt[10].setText(Html.fromHtml(obj3.get(i).substring(8, 10) + "/" + obj3.get(i).substring(5, 7)));

                                // The weekday comes from parsing the date and formatting it as a
                                // full day name, cut to three letters. The name follows the
                                // device's default locale.
                                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                                Date dt1 = format1.parse(obj3.get(i));
                                DateFormat format2 = new SimpleDateFormat("EEEE");
                                String finalDay = format2.format(dt1);
                                cnt[11].setText(Html.fromHtml(finalDay.substring(0, 3)));

                                container.addView(itemView);

                            }

                        } catch (Exception t) {
                            Log.e("ERROR 2", "Error :LINE " + t.getStackTrace()[0] + " : " + t.getMessage());
                        }
                    } catch (Exception e) {
                        Log.e("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }

                },

                error -> {
                    // On a network or server error the loading text stays at "Finding...".
                    sendToast("Server Error");
                });
        // The queue is inherited from MainActivity.
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        // Back opens Home instead of just closing this screen.
        startActivityFade(Home.class);
    }
}
