/*
 * Lists recent winners fetched from winners.php on the drawer-menu screen. onCreate inflates the
 * winners layout into the stub, fills the shared toolbar and highlights the nav4 entry.
 * Volley_History then requests the list and adds one inflated row per JSON object, showing
 * username, game name and time. The loading text carries the state: request in progress, empty
 * result, parse failure or network error.
 */
package com.synerix.king.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

public class Winners extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_winners);
        viewStub.inflate();

        LinearLayout statusLayout = findViewById(R.id.layout_status);
        if (statusLayout != null) statusLayout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        findViewById(R.id.nav4).setBackgroundColor(getResources().getColor(R.color.red_50));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        tv(R.id.top_txt2).setText("Winners");

        Volley_History();
    }

    @SuppressLint({"SetTextI18n", "InflateParams", "UseCompatLoadingForDrawables"})
    void Volley_History() {
        tv(R.id.loading).setText("Loading...");
        String url = getShared("host") + "winners.php";
        // A new request queue is created on each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // The body must be a JSON array; an object or malformed text throws into
                        // the catch, which shows No Winners.
                        JsonArray jsonArray = JsonParser.parseString(response).getAsJsonArray();
                        if (jsonArray.size() == 0) {
                            tv(R.id.loading).setText("No Winner Found");
                            tv(R.id.loading).setVisibility(View.VISIBLE);
                            return;
                        }
                        // The font and inflater are fetched once before the loop and reused for
                        // every row.
                        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout parentTable = findViewById(R.id.ntcontainer);
                        // Existing rows are removed first so a second load does not duplicate the
                        // list.
                        parentTable.removeAllViews();

                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            // Each object needs username, GameName and time; a missing key makes
                            // get return null, the call throws, and rows added so far stay on
                            // screen.
                            String username = jsonObject.get("username").getAsString();
                            String gameName = jsonObject.get("GameName").getAsString();
                            String time = jsonObject.get("time").getAsString();
                            View view = inflater.inflate(R.layout.linear_row2, null);
                            TextView cnt1 = view.findViewById(R.id.cnt1);
                            TextView cnt2 = view.findViewById(R.id.cnt2);
                            TextView cnt3 = view.findViewById(R.id.cnt3);
                            TextView cnt4 = view.findViewById(R.id.cnt4);
                            cnt1.setTypeface(typeface);
                            cnt2.setTypeface(typeface);
                            cnt3.setTypeface(typeface);
                            // The row layout has four cells; only three are filled here, so the
                            // fourth is hidden.
                            cnt4.setVisibility(View.GONE);
                            cnt1.setText(username);
                            cnt2.setText(gameName);
                            cnt3.setText(time);
                            parentTable.addView(view);
                        }
                        tv(R.id.loading).setVisibility(View.GONE);
                    } catch (Exception e) {
                        // Only the first stack frame is logged, naming the method and line that
                        // threw.
                        Log.e("WINNER_ERROR",
                                "LINE " + e.getStackTrace()[0] +
                                        " : " + e.getMessage());
                        tv(R.id.loading).setText("No Winners");
                    }
                },
                error -> {
                    Log.e("VOLLEY_ERROR", error.toString());
                    // A network or HTTP error keeps any existing rows and only changes the loading
                    // text.
                    tv(R.id.loading).setText("API Error");
                });

        queue.add(stringRequest);
    }

    @Override
    public void onBackPressed() { startActivityFade(Home.class); }
}
