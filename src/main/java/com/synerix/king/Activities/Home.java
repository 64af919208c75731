/*
 * Runs the home screen of a drawer-based app. It fills the screen with the last stored live
 * result, refreshes the toolbar balance every second, and rotates a banner slider with dot
 * indicators that pauses while a banner video plays. It loads a dashboard JSON from the server,
 * reusing a response cached under the current minute. That response updates the stored live
 * result, the prime and normal game result lists, notifications, a low-balance prompt and one-time
 * win alerts. onResume clears the current minute's cache and reloads. onDestroy stops both
 * repeating handlers, and the back key opens an exit dialog instead of leaving.
 */
package com.synerix.king.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.Adapters.BannerAdapter;
import com.synerix.king.Adapters.GameResultsAdapter;
import com.synerix.king.Models.BannersModel;
import com.synerix.king.Models.GameResultsModel;
import com.synerix.king.Models.NotificationModel;
import com.synerix.king.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Relies on inherited members such as getShared, putShared, tv, viewStub, mRequestQueue and obj1,
 * which are used here but not declared in this class.
 */
public class Home extends MainActivity {

    /**
     * Drives the 10-second banner auto-advance loop; onDestroy clears every pending post on it.
     */
    private final Handler bannerHandler = new Handler();
    /**
     * Carries the self-reposting one-second balance refresh started in onCreate.
     */
    final Handler bal = new Handler();
    /**
     * Assigned partway through onCreate; the video-completed callback reposts this same instance
     * so only one advance chain runs.
     */
    private Runnable bannerRunnable;
    /**
     * bannerCurrent is the index of the shown banner, kept in the range 0 to bannersCount - 1;
     * bannersCount comes from the adapter count.
     */
    int bannerCurrent = 0, bannersCount;

    /**
     * Both lists are replaced with new instances each time Dashboard_Filler parses a Results
     * object.
     */
    List<GameResultsModel> PrimeGames = new ArrayList<>(), NormalGames = new ArrayList<>();
    List<NotificationModel> Notifications = new ArrayList<>();

    /**
     * Static, so the flag is shared by every Home instance; while true the banner runnable skips
     * advancing but keeps rescheduling itself.
     */
    private static boolean isVideoPlaying = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The home layout is inflated into the drawer layout's stub slot, which must happen before
        // any home view below is looked up.
        viewStub=findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_home);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        // The add-guessing entry shows only for the "guesser" role, compared without case.
        if (getShared("userrole").equalsIgnoreCase("guesser"))
            findViewById(R.id.addguessing).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.addguessing).setVisibility(View.GONE);
        // Marks the nav1 drawer entry as the current screen.
        findViewById(R.id.nav1).setBackgroundColor(getResources().getColor(R.color.red_50));

        setToolbarBalance(R.id.bal);

        // The runnable reposts itself before refreshing, so the one-second cycle keeps going until
        // onDestroy clears bal.
        bal.postDelayed(new Runnable() {
            @Override
            public void run() {
                bal.postDelayed(this, 1000);
                setToolbarBalance(R.id.bal);
            }
        }, 1000);



        // Shows the previously stored values at once, before the network answers; Html.fromHtml
        // lets the stored text carry markup.
        tv(R.id.lrname).setText(Html.fromHtml(getShared("LiveName", "Loading...")));
        tv(R.id.lrtime).setText(Html.fromHtml(getShared("LiveTime", "Loading...")));
        tv(R.id.lrscore).setText(Html.fromHtml(getShared("LiveResult", "Loading")));

        findViewById(R.id.play).setOnClickListener(view -> startActivityFade(PlayGame.class));

        SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        // Pull-to-refresh restarts Home through startActivityFade rather than reloading in place,
        // and stops the spinner right away.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivityFade(Home.class);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        findViewById(R.id.topwinner).setOnClickListener(view -> startActivityFade(TopWinner.class));


        // The whole slider setup sits in one try with an empty catch. With zero banners the slider
        // is hidden and no tick is posted. bannerDots[0] then throws, so the catch skips the page
        // listener.
        try {
            List<BannersModel> Banners = stringToBannersModel(getShared("banners"));
            if (Banners == null || Banners.size() == 0)
                findViewById(R.id.sliders).setVisibility(View.GONE);

            ViewPager bannerViewpager = findViewById(R.id.bannerViewpager);
            LinearLayout bannerDotsLL = findViewById(R.id.bannerDotsLL);
            bannerDotsLL.removeAllViews();

            // A playing video pauses auto-advance. When it ends, the plain post runs the next
            // advance immediately instead of waiting out the rest of the 10 seconds.
            BannerAdapter bannerAdapter = new BannerAdapter(this, Banners, new BannerAdapter.VideoListener() {
                @Override
                public void onVideoStarted() {
                    isVideoPlaying = true;
                }

                @Override
                public void onVideoCompleted() {
                    isVideoPlaying = false;
                    bannerHandler.removeCallbacks(bannerRunnable); // stop old runnable
                    bannerHandler.post(bannerRunnable);            // restart runnable cleanly
                }
            });
            bannerViewpager.setAdapter(bannerAdapter);
            bannerAdapter.setActivePosition(0); // set first banner active
            // The dot array length and bannersCount are both set from the adapter count in one
            // expression.
            final ImageView bannerDots[] = new ImageView[bannersCount = bannerAdapter.getCount()];
            for (int i = 0; i < bannersCount; i++) {
                bannerDots[i] = new ImageView(this);
                bannerDots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 0, 8, 0);
                bannerDotsLL.addView(bannerDots[i], params);
            }
            // Moves to the next banner and wraps around. With 3 banners, bannerCurrent goes 2 → 3
            // → 0, and only that dot is drawn active.
            bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isVideoPlaying) {
                        bannerCurrent++;
                        if (bannerCurrent >= bannersCount) bannerCurrent = 0;
                        bannerViewpager.setCurrentItem(bannerCurrent, true);

                        for (int i = 0; i < bannersCount; i++) {
                            bannerDots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                        }
                        bannerDots[bannerCurrent].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                    }
                    // Reschedules even while a video plays, so the paused state is rechecked every
                    // 10 seconds.
                    bannerHandler.postDelayed(this, 10000);
                }
            };
            // The first automatic advance happens 10 seconds after the screen opens, and only when
            // at least one banner exists.
            if (bannersCount > 0) bannerHandler.postDelayed(bannerRunnable, 10000);

            bannerDots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
            bannerViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                // Keeps bannerCurrent in step with manual swipes, so the next auto-advance
                // continues from the page the user chose.
                @Override
                public void onPageSelected(int position) {
                    bannerAdapter.setActivePosition(position);
                    for (int i = 0; i < bannersCount; i++) {
                        bannerDots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                    }
                    bannerDots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                    bannerCurrent = position;
                    if (bannerCurrent == bannersCount) bannerCurrent = 0;
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

        } catch (Exception e) {
        }

        // The Play review flow is requested only when the stored Balance is above zero.
        if (getSharedInt("Balance") > 0)
            show_playStoreRatings_dialog();

        // If the package lookup fails, currentVersion stays 0, so any stored appVersion above 0
        // sends the user to the update screen.
        int currentVersion = 0;
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        if (getSharedInt("appVersion") > currentVersion) {
            // finish() removes Home so back does not return to it from the update screen.
            startActivityFade(UpdateActivity.class);
            finish();
        }

        // onResume also runs after onCreate, clears this minute's cache key and calls this again.
        Volley_NewDashboard();

    }

    /**
     * Demo accounts, whose Username starts with "Demo", get a reduced screen: slider, play, bars,
     * notifications and drawer controls are hidden and bottombar2 is shown.
     */
    void Volley_NewDashboard() {
        if (getShared("Username").startsWith("Demo")) {
            findViewById(R.id.sliders).setVisibility(View.GONE);
            findViewById(R.id.play).setVisibility(View.GONE);
            findViewById(R.id.bottombar).setVisibility(View.GONE);
            findViewById(R.id.notifications).setVisibility(View.GONE);
            findViewById(R.id.top_ll3).setVisibility(View.GONE);
            findViewById(R.id.sidebar).setVisibility(View.GONE);
            findViewById(R.id.top_ic).setVisibility(View.GONE);
            findViewById(R.id.bottombar2).setVisibility(View.VISIBLE);
        }

        // The key is a minute stamp (yyyyMMddHHmm) followed by "_Dashboard", so a stored response
        // is reused only within the same clock minute.
        final String cache_key = genDate("yyyyMMddHHmm") + "_Dashboard";
        // A non-empty cached response for this minute is parsed directly, with no network call.
        if (!getShared(cache_key).equals(""))
            Dashboard_Filler(getShared(cache_key));
        else {
            // Sends the user ID as a, and today's date (yyyy-MM-dd) as both b and c.
            String url = getShared("host") + "NewDashboard.php?a=" + getShared("userID") + "&b=" + genDate("yyyy-MM-dd") + "&c=" + genDate("yyyy-MM-dd");
            StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Stored before parsing, so another call in the same minute reuses it even if
                    // parsing fails.
                    putShared(cache_key, response);
                    Dashboard_Filler(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error, retryLater re-runs this whole method, including the demo check and
                    // the cache lookup.
                    retryLater(() -> Volley_NewDashboard());
                }
            });
            mRequestQueue.add(mStringRequest);

        }
    }

    /**
     * Each top-level field is stored in its own try, so a missing key skips only that field.
     * LiveTime passes through cmp2 before it is stored.
     */
    void Dashboard_Filler(String response) {
        try {
            JSONTokener tokener = new JSONTokener(response);
            JSONObject json = new JSONObject(tokener);

            try {
                putShared("LiveName", json.getString("LiveName"));
            } catch (Exception ignore) {
            }
            try {
                putShared("LiveResult", json.getString("LiveResult"));
            } catch (Exception ignore) {
            }
            try {
                putShared("LiveTime", cmp2(json.getString("LiveTime")));
            } catch (Exception ignore) {
            }
            try {
                putShared("Balance", json.getString("Balance"));
            } catch (Exception ignore) {
            }
            try {
                putShared("stats_referral", json.getString("Referral"));
            } catch (Exception ignore) {
            }
            try {
                putShared("User_Withdraw_Req", json.getString("Withdraw_Req"));
            } catch (Exception ignore) {
            }

            // The labels read back from stored values, so a field missing from this response shows
            // its earlier stored value. Without one, LiveResult shows "TBA" here instead of
            // "Loading".
            tv(R.id.lrname).setText(Html.fromHtml(getShared("LiveName", "Loading...")));
            tv(R.id.lrtime).setText(Html.fromHtml(getShared("LiveTime", "Loading...")));
            tv(R.id.lrscore).setText(Html.fromHtml(getShared("LiveResult", "TBA")));

            try {
                // Any missing key in any game entry aborts both lists and skips setuprecycler; the
                // exception is only logged.
                JSONObject resultObject = json.getJSONObject("Results");
                JSONArray PrimeArray = resultObject.getJSONArray("PrimeGames");
                JSONArray NormalArray = resultObject.getJSONArray("NormalGames");
                PrimeGames = new ArrayList<>();
                NormalGames = new ArrayList<>();
                for(int index = 0; index< PrimeArray.length(); index++) {
                    JSONObject jsonObject = PrimeArray.getJSONObject(index);

                    GameResultsModel gameResultsModel = new GameResultsModel();
                    gameResultsModel.setGamename(jsonObject.getString("Gamename"));
                    // resultt maps to Result and resulty to Result2; resulttime is converted with
                    // cmp2.
                    gameResultsModel.setResult(jsonObject.getString("resultt"));

                    gameResultsModel.setResult2(jsonObject.getString("resulty"));
                    gameResultsModel.setTime(cmp2(jsonObject.getString("resulttime")));

                    gameResultsModel.setPlayStartTime(jsonObject.getString("PlayStartTime"));
                    gameResultsModel.setPlayEndTime(jsonObject.getString("PlayEndTime"));

                    PrimeGames.add(gameResultsModel);
                }
                // normal loop
                for(int index = 0; index< NormalArray.length(); index++) {
                    JSONObject jsonObject = NormalArray.getJSONObject(index);

                    GameResultsModel gameResultsModel = new GameResultsModel();
                    gameResultsModel.setGamename(jsonObject.getString("Gamename"));
                    gameResultsModel.setResult(jsonObject.getString("resultt"));

                    gameResultsModel.setResult2(jsonObject.getString("resulty"));
                    gameResultsModel.setTime(cmp2(jsonObject.getString("resulttime")));

                    gameResultsModel.setPlayStartTime(jsonObject.getString("PlayStartTime"));
                    gameResultsModel.setPlayEndTime(jsonObject.getString("PlayEndTime"));

                    NormalGames.add(gameResultsModel);
                }
                // Set up Prime and Normal game lists
                setuprecycler();
            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }

            try {
                // Demo accounts skip the low-balance prompt, notifications and winners.
                if (!getShared("Username").startsWith("Demo")) {
                    // The prompt needs a stored Balance below minAddAmount and a dialogopen value
                    // of exactly "false". The flag is set to "true" first, so later refreshes here
                    // do not reopen it.
                    if (getSharedInt("Balance") < getSharedInt("minAddAmount")) {
                        if (getShared("dialogopen").equals("false")) {
                            putShared("dialogopen", "true");
                            dialog_lowbalance();
                        }
                    }

                    try {
                        // The Notifications JSON text has ",null" entries stripped before it is
                        // stored and parsed.
                        String NotificationResponse = json.get("Notifications").toString();
                        NotificationResponse = NotificationResponse.replace(",null", "");
                        putShared("NotificationResponse", NotificationResponse);
                        Notifications = custstrToNotiList(NotificationResponse);
                        // List.sort is stable, so sorting by time and then by date leaves date as
                        // the main order and time as the tiebreak. Below Android N no sort runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Notifications.sort(new MainActivity.TimeSorter());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Notifications.sort(new MainActivity.DateSorter());
                        // Element 0 is taken as the latest; an empty list throws here, the catch
                        // logs it, and nothing below is stored.
                        NotificationModel latestNotification = Notifications.get(0);
                        putShared("title", latestNotification.getTitle());
                        putShared("message", latestNotification.getMessage());
                        putShared("count1", "" + Notifications.size());
                        // The key joins the trimmed date and time with "|".
                        String latestNotificationKey = latestNotification.getAdd_date().trim() + "|" + latestNotification.getAdd_time().trim();
                        putShared("latest_notification_key", latestNotificationKey);
                        NotifyUser(R.id.bell1, R.id.bell2);
                    } catch (Exception e) {
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }

                    try {
                        String WinnersResponse = json.get("Winners").toString();
                        WinnersResponse = WinnersResponse.replace(",null", "");
                        putShared("WinnersResponse", WinnersResponse);
                        // Parsed with Gson; a response that is not a JSON array throws at
                        // getAsJsonArray and is logged.
                        JsonElement root = new JsonParser().parse(WinnersResponse);
                        JsonArray jsonArray = root.getAsJsonArray();
                        int length = jsonArray.size();
                        for (int i = 0; i < length; i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            // Only entries whose username matches the stored Username count. Each
                            // entry id alerts once, because its "GAME:<id>" flag is set to "true"
                            // before the winner screen opens.
                            if (jsonObject.get("username").getAsString().equals(getShared("Username", "Username")))
                                if (getShared("GAME:" + jsonObject.get("id").getAsString(), "false").equals("false")) {
                                    putShared("GAME:" + jsonObject.get("id").getAsString(), "true");
                                    showwinalert(jsonObject.get("GameName").getAsString(), jsonObject.get("type").getAsString(), jsonObject.get("bid_amount").getAsString(), jsonObject.get("win_amount").getAsString());
                                }
                            // Every entry's username is added, matching or not. toString gives the
                            // quoted JSON text, and substring strips the first and last
                            // characters, so "\"abc\"" becomes abc.
                            obj1.add(jsonObject.get("username").toString().substring(1, jsonObject.get("username").toString().length() - 1));
                        }
                    } catch (Exception e) {
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        } catch (Exception e) {
            log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
        }
    }

    /**
     * Builds new adapters from the current lists on every call. Each RecyclerView gets its own
     * layout manager from get_Recycler_Type, since one manager cannot serve two views.
     */
    private void setuprecycler() {
        RecyclerView primeRecycler = findViewById(R.id.prime_recycler);
        // Nested scrolling is off, so the list scrolls with its parent instead of on its own.
        ViewCompat.setNestedScrollingEnabled(primeRecycler, false);
        GameResultsAdapter primeAdapter = new GameResultsAdapter(PrimeGames, this);
        primeRecycler.setLayoutManager(get_Recycler_Type());
        primeRecycler.setItemAnimator(new DefaultItemAnimator());
        primeRecycler.setAdapter(primeAdapter);

        RecyclerView recycler = findViewById(R.id.recycler);
        ViewCompat.setNestedScrollingEnabled(recycler, false);
        GameResultsAdapter adapter = new GameResultsAdapter(NormalGames, this);
        recycler.setLayoutManager(get_Recycler_Type());
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);

        // The whole prime section (title, list, divider) is hidden when there are no prime games;
        // the normal list is always shown.
        if (PrimeGames.size() > 0) {
            findViewById(R.id.prime_title).setVisibility(View.VISIBLE);
            findViewById(R.id.prime_recycler).setVisibility(View.VISIBLE);
            findViewById(R.id.prime_divider).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.prime_title).setVisibility(View.GONE);
            findViewById(R.id.prime_recycler).setVisibility(View.GONE);
            findViewById(R.id.prime_divider).setVisibility(View.GONE);
        }
        findViewById(R.id.recycler).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the winner screen with the four values passed as string extras, using a fade
     * transition.
     */
    void showwinalert(String gamename, String type, String bid, String win) {
        Intent intent = new Intent(getApplicationContext(), YouAreWinner.class);
        intent.putExtra("gamename", gamename);
        intent.putExtra("type", type);
        intent.putExtra("bid", bid);
        intent.putExtra("win", win);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * A cancelable, title-less dialog with a transparent background; "yes" closes it and opens
     * PointsAdd, "no" only closes it.
     */
    void dialog_lowbalance() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_lowbalance);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        dialog.findViewById(R.id.yes).setOnClickListener(view -> {
            dialog.dismiss();
            startActivityFade(PointsAdd.class);
        });

        dialog.findViewById(R.id.no).setOnClickListener(view -> dialog.dismiss());

        // Copies the current window attributes, widens them to full width, and applies them after
        // show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * "Yes" stores quit as "true" and closes every activity in the task. "Rate App" opens RateUs.
     * "Refresh" closes the task and starts Splash again.
     */
    void show_dialog_quit() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog).setTitle("Exit").setMessage("Do you want to exit the application ?").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                putShared("quit", "true");
                finishAffinity();
            }
        }).setNeutralButton("Rate App", (dialog, id) -> startActivityFade(RateUs.class)).setNegativeButton("Refresh", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finishAffinity();
                startActivityFade(Splash.class);
            }
        }).show();
    }

    /**
     * Requests the Play in-app review flow. A failed request is ignored, and the empty completion
     * listener means the flow's outcome is never acted on.
     */
    private void show_playStoreRatings_dialog() {
        ReviewManager manager;
        manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(Home.this, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Writing an empty value for the current minute's key forces the next call to fetch from
        // the network instead of reusing the cache.
        putShared(genDate("yyyyMMddHHmm") + "_Dashboard", "");
        Volley_NewDashboard();
        setToolbarBalance(R.id.bal);

        // For logged-in users, the last-seen ping is sent at most once every 120000 ms (2 × 60 ×
        // 1000).
        if (getShared("Logged").equals("true")) {
            // With no stored timestamp the default "0" makes the gap large, so the first resume
            // always pings.
            long lastUpdate = Long.parseLong(getShared("last_seen_update", "0"));
            long now = System.currentTimeMillis();
            if (now - lastUpdate > 2 * 60 * 1000) {
                // The timestamp is stored before the request, so a failed ping still waits the
                // full two minutes before another is sent.
                putShared("last_seen_update", "" + now);
                updateLastSeen();
            }
        }
    }

    /**
     * Sends the ping and does nothing with either the response or an error.
     */
    void updateLastSeen() {
        String url = getShared("host") + "lastSeen.php?userid=" + getShared("userID");
        StringRequest sr = new StringRequest(Request.Method.GET, url, response -> {
            // ignore response
        }, error -> {
            // Silent fail
        });
        mRequestQueue.add(sr);
    }

    /**
     * Back never closes the screen directly; it always shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        show_dialog_quit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending post on both handlers stops the balance and banner loops from
        // touching views after destruction.
        bal.removeCallbacksAndMessages(null);
        bannerHandler.removeCallbacksAndMessages(null);
    }

}
