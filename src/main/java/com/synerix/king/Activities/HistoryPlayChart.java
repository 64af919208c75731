/*
 * Shows how much the user staked, on one chosen date, on each two-digit number (a 10×10 grid with
 * row totals) and on each single digit in two groups, for one game at a time. onCreate places the
 * chart layout inside the drawer screen, builds the grid rows, fills the date field and then calls
 * Volley_Games. Volley_Games fetches that date's bids and games from the server, appends each
 * bid's fields to the parallel lists obj1 and obj3–obj6 inherited from MainActivity, and fills the
 * game spinner. fill_chart rebuilds every total from those lists for the game in place_to_view.
 * Changing the date starts a new copy of this screen instead of reloading this one.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HistoryPlayChart extends MainActivity {

    /**
     * Grid views indexed by the two-digit value 0–99, so index 37 is the cell for "37"; the two
     * harup arrays hold digits 0–9 in slots 0–9 and the group total in slot 10.
     */
    TextView[] jodihds = new TextView[100], jodicnts = new TextView[100], harup_a_cnts = new TextView[11],
            harup_b_cnts = new TextView[11];
    /**
     * Sums behind the views: jodi_total per two-digit number, jodis_total per leading digit (row),
     * and harupa_total/harupb_total per digit with slot 10 as the running group sum.
     */
    int[] jodi_total = new int[100], jodis_total = new int[10], harupa_total = new int[11], harupb_total = new int[11];
    /**
     * l1 holds each row's leading-digit label and l2 that row's total.
     */
    TextView[] l1 = new TextView[10], l2 = new TextView[10];
    /**
     * place_to_view is the game name currently charted; allplaces collects every game name
     * followed by ";" so it can be split into spinner items.
     */
    String place_to_view = "", allplaces = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The chart layout is inflated into the drawer's stub before any findViewById for chart
        // views, since those ids exist only after inflate().
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_history_chart);
        viewStub.inflate();

        findViewById(R.id.top_ic).setOnClickListener(v -> {
            dl(R.id.drawer_layout).openDrawer(Gravity.START);
        });

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.top_txt2).setText("Play History");

        // Slot 10 of each group is the total cell, written by fill_chart alongside the per-digit
        // cell.
        harup_a_cnts[0] = findViewById(R.id.a0);
        harup_a_cnts[1] = findViewById(R.id.a1);
        harup_a_cnts[2] = findViewById(R.id.a2);
        harup_a_cnts[3] = findViewById(R.id.a3);
        harup_a_cnts[4] = findViewById(R.id.a4);
        harup_a_cnts[5] = findViewById(R.id.a5);
        harup_a_cnts[6] = findViewById(R.id.a6);
        harup_a_cnts[7] = findViewById(R.id.a7);
        harup_a_cnts[8] = findViewById(R.id.a8);
        harup_a_cnts[9] = findViewById(R.id.a9);
        harup_a_cnts[10] = findViewById(R.id.a10);
        harup_b_cnts[0] = findViewById(R.id.b0);
        harup_b_cnts[1] = findViewById(R.id.b1);
        harup_b_cnts[2] = findViewById(R.id.b2);
        harup_b_cnts[3] = findViewById(R.id.b3);
        harup_b_cnts[4] = findViewById(R.id.b4);
        harup_b_cnts[5] = findViewById(R.id.b5);
        harup_b_cnts[6] = findViewById(R.id.b6);
        harup_b_cnts[7] = findViewById(R.id.b7);
        harup_b_cnts[8] = findViewById(R.id.b8);
        harup_b_cnts[9] = findViewById(R.id.b9);
        harup_b_cnts[10] = findViewById(R.id.b10);

        Typeface tf = Typeface.createFromAsset(getAssets(), "font1.ttf");

        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout jodiinflator = findViewById(R.id.jodiinflator);
        // One inflated row per leading digit i, added in order so rows run 0 to 9 top to bottom.
        for (int i = 0; i < 10; i++) {
            // Inflated without a parent and attached by addView at the end of the iteration.
            View childview = layoutinflater.inflate(R.layout.bids_row, null);
            l1[i] = childview.findViewById(R.id.l1);
            l1[i].setTypeface(tf);
            l1[i].setText(i + "");
            l2[i] = childview.findViewById(R.id.l2);
            l2[i].setTypeface(tf);
            // Integer.parseInt(i + "" + d) gives 10*i + d, e.g. i=3, d=7 gives "37" and index 37;
            // for row 0, "05" parses to 5, so the 100 slots are each filled exactly once.
            jodihds[Integer.parseInt(i + "" + 0)] = childview.findViewById(R.id.h0);
            jodihds[Integer.parseInt(i + "" + 0)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 0)].setText(i + "" + 0);
            jodihds[Integer.parseInt(i + "" + 1)] = childview.findViewById(R.id.h1);
            jodihds[Integer.parseInt(i + "" + 1)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 1)].setText(i + "" + 1);
            jodihds[Integer.parseInt(i + "" + 2)] = childview.findViewById(R.id.h2);
            jodihds[Integer.parseInt(i + "" + 2)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 2)].setText(i + "" + 2);
            jodihds[Integer.parseInt(i + "" + 3)] = childview.findViewById(R.id.h3);
            jodihds[Integer.parseInt(i + "" + 3)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 3)].setText(i + "" + 3);
            jodihds[Integer.parseInt(i + "" + 4)] = childview.findViewById(R.id.h4);
            jodihds[Integer.parseInt(i + "" + 4)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 4)].setText(i + "" + 4);
            jodihds[Integer.parseInt(i + "" + 5)] = childview.findViewById(R.id.h5);
            jodihds[Integer.parseInt(i + "" + 5)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 5)].setText(i + "" + 5);
            jodihds[Integer.parseInt(i + "" + 6)] = childview.findViewById(R.id.h6);
            jodihds[Integer.parseInt(i + "" + 6)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 6)].setText(i + "" + 6);
            jodihds[Integer.parseInt(i + "" + 7)] = childview.findViewById(R.id.h7);
            jodihds[Integer.parseInt(i + "" + 7)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 7)].setText(i + "" + 7);
            jodihds[Integer.parseInt(i + "" + 8)] = childview.findViewById(R.id.h8);
            jodihds[Integer.parseInt(i + "" + 8)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 8)].setText(i + "" + 8);
            jodihds[Integer.parseInt(i + "" + 9)] = childview.findViewById(R.id.h9);
            jodihds[Integer.parseInt(i + "" + 9)].setTypeface(tf);
            jodihds[Integer.parseInt(i + "" + 9)].setText(i + "" + 9);
            // Count cells use the same 10*i + d index as the headers and start empty until
            // fill_chart writes "0" or a total.
            jodicnts[Integer.parseInt(i + "" + 0)] = childview.findViewById(R.id.c0);
            jodicnts[Integer.parseInt(i + "" + 0)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 1)] = childview.findViewById(R.id.c1);
            jodicnts[Integer.parseInt(i + "" + 1)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 2)] = childview.findViewById(R.id.c2);
            jodicnts[Integer.parseInt(i + "" + 2)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 3)] = childview.findViewById(R.id.c3);
            jodicnts[Integer.parseInt(i + "" + 3)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 4)] = childview.findViewById(R.id.c4);
            jodicnts[Integer.parseInt(i + "" + 4)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 5)] = childview.findViewById(R.id.c5);
            jodicnts[Integer.parseInt(i + "" + 5)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 6)] = childview.findViewById(R.id.c6);
            jodicnts[Integer.parseInt(i + "" + 6)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 7)] = childview.findViewById(R.id.c7);
            jodicnts[Integer.parseInt(i + "" + 7)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 8)] = childview.findViewById(R.id.c8);
            jodicnts[Integer.parseInt(i + "" + 8)].setTypeface(tf);
            jodicnts[Integer.parseInt(i + "" + 9)] = childview.findViewById(R.id.c9);
            jodicnts[Integer.parseInt(i + "" + 9)].setTypeface(tf);
            jodiinflator.addView(childview);
        }
        // Tapping the field opens the date picker, which writes its pick back into the same field
        // in dd/MM/yyyy form.
        edt(R.id.from).setOnClickListener(view -> {
            date_dialog(edt(R.id.from), "dd/MM/yyyy");
        });
        Bundle extras = getIntent().getExtras();
        // A date passed in "from" by a previous copy of this screen wins; otherwise today's date
        // is used. This text is set before the watcher is attached, so it does not itself trigger
        // a restart.
        edt(R.id.from).setText(extras != null ? extras.getString("from") : genDate("dd/MM/yyyy"));
        edt(R.id.from).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable str) {
                try {
                    // Every change to the date, including one made by the date dialog, starts a
                    // fresh copy of this screen with the new date in "from", which onCreate reads
                    // back.
                    startActivityFade(new Intent(getApplicationContext(), HistoryPlayChart.class).putExtra("from", str.toString()));
                } catch (Exception ignored) {
                }
            }
        });
        // Runs after the date field is filled, because the request URL reads the date from it.
        Volley_Games();

    }

    void Volley_Games() {
        // Sends the stored user id as "a" and the field's date, converted by outdate, as "b" to
        // the host kept in shared settings.
        String url = getShared("host") + "NewPlayChart.php?a=" + getShared("userID") + "&b=" + outdate(edt(R.id.from).getText().toString());
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, s -> {
            try {
                // The reply is expected to be one JSON object carrying a "History" array of bids
                // and a "Games" array.
                JSONObject Response = new JSONObject(new JSONTokener(s));
                // History and Games are parsed in separate try blocks, so a malformed bid list
                // still lets the game spinner and chart load, and the reverse.
                try {
                    // Stripping ",null" drops null entries between bids, so getAsJsonObject below
                    // does not throw on them; a null in first position, which this pattern
                    // misses, is skipped in the loop.
                    String history = Response.get("History").toString().replace(",null", "");
                    JsonElement jelement = new JsonParser().parse(history);
                    JsonArray historyArray = jelement.getAsJsonArray();
                    for (int i = 0; i < historyArray.size(); i++) {
                        if (historyArray.get(i).isJsonNull()) continue;
                        JsonObject bid = historyArray.get(i).getAsJsonObject();
                        // Gson's toString on a string value includes its quotes; substring(1,
                        // length - 1) removes them, e.g. "\"45\"" becomes 45. Each bid appends one
                        // entry to each of the five lists, so entry r in every list belongs to the
                        // same bid.
                        obj1.add(bid.get("bid_name").toString().substring(1, bid.get("bid_name").toString().length() - 1));
                        obj3.add(bid.get("bid_type").toString().substring(1, bid.get("bid_type").toString().length() - 1));
                        obj4.add(bid.get("bid_subtype").toString().substring(1, bid.get("bid_subtype").toString().length() - 1));
                        obj5.add(bid.get("number").toString().substring(1, bid.get("number").toString().length() - 1));
                        obj6.add(bid.get("amount").toString().substring(1, bid.get("amount").toString().length() - 1));


                    }
                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
                try {
                    String games = Response.get("Games").toString();
                    JsonElement jelement = new JsonParser().parse(games);
                    JsonArray gamesArray = jelement.getAsJsonArray();
                    for (int i = 0; i < gamesArray.size(); i++) {
                        JsonObject game = gamesArray.get(i).getAsJsonObject();
                        // Names are joined as "A;B;C;" so that split(";") below yields
                        // {"A","B","C"}, keeping spinner positions equal to the games' order in
                        // the reply.
                        allplaces += game.get("GameName").toString().substring(1, game.get("GameName").toString().length() - 1) + ";";
                        // Reassigned on every pass but always from element 0, so after the loop
                        // the first game is the default chart target.
                        JsonObject firstGame = gamesArray.get(0).getAsJsonObject();
                        place_to_view = firstGame.get("GameName").toString().substring(1, firstGame.get("GameName").toString().length() - 1);
                    }
                    // items is captured by the listener, so a spinner position maps straight back
                    // to a game name.
                    String[] items = allplaces.split(";");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp(R.id.placename).setAdapter(adapter);
                    sp(R.id.placename).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                            // Picking a game resets the total caption and redraws the whole chart
                            // for that game.
                            place_to_view = items[position];
                            tv(R.id.total_place).setText("Total");
                            fill_chart();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }

                    });
                    // Draws the chart once for the default first game as soon as the games are
                    // known.
                    fill_chart();
                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

        }, volleyError -> retryLater(() -> Volley_Games()));
        mRequestQueue.add(mStringRequest);

    }

    /**
     * Recomputes every total from scratch on each call: all sums and visible cells are reset to 0
     * first, then every stored bid is replayed, so switching games never carries over amounts from
     * the previous one.
     */
    void fill_chart() {
        Arrays.fill(jodi_total, 0);
        Arrays.fill(jodis_total, 0);
        Arrays.fill(harupa_total, 0);
        Arrays.fill(harupb_total, 0);
        int totalj = 0, totalh = 0;
        for (int t = 0; t < 100; t++) {
            jodicnts[t].setText("0");
        }
        for (int t = 0; t < 11; t++) {
            harup_a_cnts[t].setText("0");
            harup_b_cnts[t].setText("0");
        }
        for (int t = 0; t < 10; t++) {
            l2[t].setText("0");
        }
        // Walks the parallel lists by shared index r; only bids whose game name equals
        // place_to_view affect the chart.
        for (int r = 0; r < obj3.size(); r++) {
            String type = obj3.get(r);
            String sub_type = obj4.get(r);
            String name = obj1.get(r);
            String number = obj5.get(r);
            String amount = obj6.get(r);
            if (place_to_view.equals(name)) {
                if (type.equals("jodi")) {
                    try {
                        // The bid number is the grid index, e.g. "07" adds to slot 7. A number or
                        // amount that fails to parse, or a number outside 0–99, throws before any
                        // sum changes, so that bid is skipped.
                        jodi_total[Integer.parseInt(number)] = jodi_total[Integer.parseInt(number)]
                                + Integer.parseInt(amount);
                        totalj = totalj + Integer.parseInt(amount);
                        // The cell shows the running sum for that number in bold red via
                        // Html.fromHtml.
                        jodicnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=" + "#ff1100" + ">" + jodi_total[Integer.parseInt(number)]));
                    } catch (Exception ignored) {
                    }
                    // Adds the amount to the row of the number's first character, e.g. "37" adds
                    // to row 3; only one t can match because that character is a single digit.
                    for (int t = 0; t < 10; t++) {
                        try {
                            if (number.startsWith(t + "")) {
                                jodis_total[t] = jodis_total[t]
                                        + Integer.parseInt(amount);
                                l2[t].setText(Html.fromHtml("<b>" + jodis_total[t]));
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                } else if (type.equals("harup")) {
                    // "Andar" bids go to the a-group and "Bahar" bids to the b-group; harup bids
                    // with any other subtype are not counted.
                    if (sub_type.equals("Andar")) {
                        try {
                            // The single digit is the slot index, and the same amount is added to
                            // slot 10 and to totalh, so the group total and the overall harup
                            // total stay in step.
                            harupa_total[Integer.parseInt(number)] += Integer.parseInt(amount);
                            totalh = totalh + Integer.parseInt(amount);
                            harupa_total[10] = harupa_total[10] + Integer.parseInt(amount);
                            harup_a_cnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=" + "#ff1100" + ">" + harupa_total[Integer.parseInt(number)]));
                            harup_a_cnts[10].setText(Html.fromHtml("<b>" + harupa_total[10]));
                        } catch (Exception ignored) {
                        }
                    } else if (sub_type.equals("Bahar")) {
                        try {
                            harupb_total[Integer.parseInt(number)] += Integer.parseInt(amount);
                            totalh = totalh + Integer.parseInt(amount);
                            harupb_total[10] = harupb_total[10] + Integer.parseInt(amount);
                            harup_b_cnts[Integer.parseInt(number)].setText(Html.fromHtml("<b><font color=" + "#ff1100" + ">" + harupb_total[Integer.parseInt(number)]));
                            harup_b_cnts[10].setText(Html.fromHtml("<b>" + harupb_total[10]));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // These labels are rewritten after every bid, so they end with the final sums: tj for
            // jodi, th for harup and tp for both together. With no bids the loop never runs and
            // these labels are not touched.
            tv(R.id.tj).setText(totalj + "");
            tv(R.id.th).setText(totalh + "");
            tv(R.id.tp).setText(totalj + totalh + "");
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivityFade(Home.class);
    }
}
