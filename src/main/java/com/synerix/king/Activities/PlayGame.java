/*
 * Lists the games from the host's PlaGame.php, or on the last day of the month shows a holiday
 * notice instead of loading anything. Each game's fields are appended by index to obj1 through
 * obj8. Each row's button is enabled by cmp1, which compares the current time with the game's play
 * window. An open game's button stores its id, times and name plus the Anim flag for PlayChoice to
 * read back, while a closed game's button only says when to return.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

public class PlayGame extends MainActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_game);
        viewStub.inflate();
        // Hide the status layout
        LinearLayout statusLayout = findViewById(R.id.layout_status);
        if (statusLayout != null) statusLayout.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(vi -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber)); tv(R.id.top_txt2).setText("Play Game");

        if(getShared("Anim").equals("true")) {
            putShared("Anim", "");
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_down);
            animation.setDuration(1000);
            findViewById(R.id.animateTxt).startAnimation(animation);
        }
        setToolbarBalance(R.id.bal); NotifyUser(R.id.bell1,R.id.bell2);  setToolbarBalance(R.id.bal);
        // The holiday check uses the device calendar, so it follows the phone's date and time
        // zone.
        if (isLastDayOfMonth()) {
            TextView loadingText = findViewById(R.id.loading);
            loadingText.setText("Today Is Holiday");
            loadingText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            loadingText.setTypeface(null, Typeface.BOLD);
            loadingText.setVisibility(View.VISIBLE);
        } else {
            Volley_Games();
        }
    }
    @Override public void onBackPressed() {
        startActivityFade(Home.class);
    }
    /**
     * Requests the game list through the shared Volley queue, and parsing and drawing errors are
     * only logged, not shown to the user.
     */
    void Volley_Games() {
            // The error listener asks again after three seconds while the screen is open.
            String url = getShared("host")+"PlaGame.php";
            StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, (String response) -> {
                try{
                    // The loading text is changed to the holiday message first and is hidden only
                    // when a row is added, so an empty array leaves "Today Is Holiday" showing.
                    tv(R.id.loading).setText("Today Is Holiday"); String resString = response;
                    // The body loses its last two characters and gets a closing ']' before Gson
                    // parses it as an array. A body shorter than two characters throws and is only
                    // logged.
                    resString = resString.substring(0, resString.length() - 2);
                    resString = resString + "]";
                    JsonElement root = new JsonParser().parse(resString);
                    JsonArray jsonArray = root.getAsJsonArray();
                    int count = jsonArray.size();
                    // getAsString fails on a missing key, and the outer catch then logs it before
                    // any row for this response is drawn.
                    for(int i=0; i<count; i++){ JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        obj1.add(jsonObject.get("gameid").getAsString());
                        obj2.add(jsonObject.get("PlayStartTime").getAsString());
                        obj3.add(jsonObject.get("PlayEndTime").getAsString());
                        obj4.add(jsonObject.get("resultTime").getAsString());
                        obj5.add(jsonObject.get("GameName").getAsString());
                        obj6.add(jsonObject.get("time").getAsString());
                        obj7.add(jsonObject.get("online").getAsString());
                        obj8.add(jsonObject.get("bids").getAsString()); }
                    Typeface face  =  Typeface.createFromAsset(getAssets(), "font1.ttf");
                    Typeface bface =  Typeface.createFromAsset(getAssets(), "fontbold.ttf");
                    LinearLayout ll; LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ll = findViewById(R.id.ntcontainer);
                    try{
                    View childViews[] = new View[count];
                    for (int i = 0; i < count; i++) {
                    childViews[i] = inflater.inflate(R.layout.gamelists, null); TextView gamename = childViews[i].findViewById(R.id.gamename);
                    gamename.setTypeface(bface);
                    TextView gametime1 = childViews[i].findViewById(R.id.gametime1);
                    gametime1.setTypeface(face);
                    TextView gametime2 = childViews[i].findViewById(R.id.gametime2);
                    gametime2.setTypeface(face);
                    TextView play = childViews[i].findViewById(R.id.play);
                    play.setTypeface(bface);

                    gamename.setText(Html.fromHtml(obj5.get(i)));
                    gametime1.setText(Html.fromHtml(cmp2(obj2.get(i))));
                    gametime2.setText(Html.fromHtml(cmp2(obj3.get(i))));
                    play.setText(Html.fromHtml(cmp1(obj2.get(i), obj3.get(i), obj6.get(i))));
                        // finalI copies the loop index so each click handler reads its own game's
                        // entries.
                        final int finalI = i;
                        // cmp1 is called again here to choose between the working handler with the
                        // green tint and the one that only shows the start time.
                        if(cmp1(obj2.get(i), obj3.get(i), obj6.get(i)).equals("PLAY GAME")){
                            childViews[i].findViewById(R.id.play).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_500)));
                            childViews[i].findViewById(R.id.play).setOnClickListener((View view) -> {
                                try{
                                    putShared("gameid",obj1.get(finalI)); putShared("PlayStartTime",obj2.get(finalI));
                                    putShared("PlayEndTime",obj3.get(finalI)); putShared("gamename",obj5.get(finalI));
                                    putShared("Anim","true"); startActivityFade(PlayChoice.class);}
                                catch(Exception e) { Toast.makeText(getApplicationContext(), "Transport Error : "+e.getMessage(), Toast.LENGTH_SHORT).show(); }
                            });
                        }else{
                            childViews[i].findViewById(R.id.play).setOnClickListener((View view) -> { sendToast("Please come back at " + cmp2(obj2.get(finalI))); });
                        }
                    ll.addView(childViews[i]);
                    findViewById(R.id.loading).setVisibility(View.GONE); }
                    }catch(Exception e) { Log.e("ERROR","LINE "+e.getStackTrace()[0] + " : " + e.getMessage());  }
                }catch(Exception e) { log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+" : "+e.getMessage());}
            }, (VolleyError error) -> {retryLater(() -> Volley_Games());});
            mRequestQueue.add(mStringRequest);
    }

    /**
     * The start and end arrive as "HH:MM" and the colon is dropped, so "22:00" becomes 2200, while
     * the current time arrives as HHMM digits. When start is later than end, the window crosses
     * midnight: with start 2200 and end 0200, 2330 and 100 give PLAY GAME and 1500 gives TIME OUT.
     * Otherwise the start is inclusive and the end exclusive: with 1000 to 1400, 1400 is TIME OUT,
     * and equal start and end is always TIME OUT.
     */
    public String cmp1(String start, String end,String time) {
        int dbstarttime = Integer.parseInt(start.substring(0, 2)+ start.substring(3, 5));
        int dbendtime = Integer.parseInt(end.substring(0, 2)+ end.substring(3, 5));
        int curtime = Integer.parseInt(time);
        if(dbstarttime > dbendtime){
            if(curtime>=dbstarttime || curtime<dbendtime){
                return "PLAY GAME";
            } else {
                return  "TIME OUT";
            }
        }else{
            if(curtime>=dbstarttime && curtime<dbendtime){
                return "PLAY GAME";
            } else {
                return "TIME OUT";
            }
        }
    }

    /**
     * True when today's day of month equals the month's actual length, e.g. the 28th in a 28-day
     * February or the 31st in March.
     */
    private boolean isLastDayOfMonth() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int today = cal.get(java.util.Calendar.DAY_OF_MONTH);
        int lastDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        return today == lastDay;
    }
}
