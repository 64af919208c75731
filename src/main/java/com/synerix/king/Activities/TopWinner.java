/*
 * Shows last month's top winner after a scripted reveal. onCreate builds the drawer screen and
 * requests topWinner.php. On a "true" status the response's winner text goes into the winner view
 * and its pool list into pool. startLiveEngine then copies that text into finalwinner, shuffles a
 * copy of the pool and runs one Handler step at a time, printing one entry per step with a
 * progress percentage, until the copy is empty and the stored winner is put back. The fields
 * tempPool, builder, delay and finished are shared across steps and with onResume, which restarts
 * the chain until finished is set.
 */
package com.synerix.king.Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TopWinner extends MainActivity {

    /* ================= VARIABLES ================= */

    ArrayList<String> pool = new ArrayList<>();
    int loopcount = 0;
    /**
     * Milliseconds between animation steps; it grows by 2 each step up to 120, so starting from 40
     * the 40th step and every later one waits 120 ms.
     */
    int delay = 40;
    Runnable runnable;
    /**
     * Set only when the last pool entry has been shown; onResume checks it before reposting the
     * step.
     */
    boolean finished = false;
    String finalwinner="";
    Handler handler = new Handler();

    // Live animation storage
    StringBuilder builder = new StringBuilder();
    /**
     * Shuffled entries still waiting to be printed; one is taken from the front per step.
     */
    ArrayList<String> tempPool = new ArrayList<>();

    Random random = new Random();

    /* ================= ON CREATE ================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);

        // Dynamic Page
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_topwinner);
        viewStub.inflate();

        tv(R.id.top_txt2).setText("Top Winner");

        // REMOVE AI STATUS BOX
        LinearLayout statusLayout =
                findViewById(R.id.layout_status);

        if (statusLayout != null)
            statusLayout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(view ->
                dl(R.id.drawer_layout)
                        .openDrawer(GravityCompat.START));

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        Calendar cal = Calendar.getInstance();
        // Going one month back makes the title name the previous month, as a three-letter month
        // plus the year in upper case.
        cal.add(Calendar.MONTH, -1);
        String month = sdf.format(cal.getTime()).toUpperCase();
        tv(R.id.winnertitle).setText("🏆 TOP WINNER FOR "+month);

        // Load Data
        Volley_TopWinner();

        // ADMIN NOTICE BELOW AI SYSTEM
        String notice = getShared("topwinner");

        if (!notice.trim().isEmpty()) {
            tv(R.id.adminnotice).setVisibility(View.VISIBLE);
            tv(R.id.adminnotice).setText(notice);
        }
    }

    /* ================= API CALL ================= */

    void Volley_TopWinner() {
        String url = getShared("host") + "topWinner.php";

        StringRequest mStringRequest =
                new StringRequest(Request.Method.GET, url,
                        response -> {
                            try {

                                JSONObject obj = new JSONObject(new JSONTokener(response));

                                // The status must read as the text true; any other value leaves
                                // the screen as it is and no animation starts.
                                if (obj.getString("status").equals("true")) {

                                    // The winner is written to the view first because
                                    // startLiveEngine reads it back from there into finalwinner;
                                    // swapping these calls would lose it.
                                    tv(R.id.winnernumber)
                                            .setText(obj.getString("winner"));

                                    JSONArray arr =
                                            obj.getJSONArray("pool");

                                    // Cleared before refilling so a repeated response does not
                                    // append a second copy of the list.
                                    pool.clear();

                                    for (int x = 0; x < arr.length(); x++) {
                                        pool.add(arr.getString(x));
                                    }

                                    startLiveEngine();

                                }

                            } catch (Exception e) {
                                // A missing field or malformed body ends here with no retry; only
                                // a network error is handed to retryLater.
                                log("TOPWINNER", e.getMessage());
                            }
                        },
                        error -> retryLater(() -> Volley_TopWinner()));

        mRequestQueue.add(mStringRequest);
    }

    /* ================= POWER LIVE ENGINE ================= */

    void startLiveEngine() {

        // This capture must come before the placeholder overwrite below, or the final reveal would
        // show the placeholder.
        finalwinner = tv(R.id.winnernumber).getText().toString();
        tv(R.id.winnernumber).setText("Calculating...");
        tempPool.clear();
        tempPool.addAll(pool);

        // Only the copy is shuffled, so each visit prints the entries in a new order while pool
        // keeps the server's order and size.
        Collections.shuffle(tempPool);

        runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    if (pool.size() == 0) {
                        // nothing to animate: the winner is shown at once
                        tv(R.id.winnernumber).setText(finalwinner);
                        return;
                    }
                    loopcount++;

                    StringBuilder line = new StringBuilder();

                    // STOP ANIMATION
                    if (tempPool.size() == 0) {
                        // Reached on the step after the last entry was taken, so the reveal comes
                        // one delay after the last number.
                        finished = true;
                        tv(R.id.progresstxt).setText("Final AI Computation 100%");
                        ProgressBar progressBar = findViewById(R.id.progressbar);
                        progressBar.setProgress(100);
                        tv(R.id.winnernumber).setText(finalwinner);

                        builder.append("<br><br>")
                                .append("<font color='#00ff99'><b>")
                                .append("AI FINAL WINNER GENERATED ✓")
                                .append("</b></font><br>");

                        builder.append("<font color='#ffcc00'><b>")
                                .append("WINNER : ")
                                .append(finalwinner)
                                .append("</b></font><br>");

                        tv(R.id.liveoutput).setText(
                                Html.fromHtml(builder.toString())
                        );

                        ScrollView sv = findViewById(R.id.liveScroll);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // at once could stop short of the new last line.
                        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
                        return;
                    }

                    // Update Progress To Users
                    int total = pool.size();
                    // current counts the entry about to be printed: with 4 entries the first step
                    // has 4 left, giving 1 and 25%, and the last has 1 left, giving 4 and 100%.
                    int current = total - tempPool.size() + 1;
                    int percent = (current * 100) / total;
                    tv(R.id.progresstxt).setText("Final AI Computation "+percent+"%");
                    ProgressBar progressBar = findViewById(R.id.progressbar);
                    progressBar.setProgress(percent);

                    String number = tempPool.get(0);
                    tempPool.remove(0);

                    // Non-digits are stripped first, so a stored 12345-67890 becomes ten digits
                    // and masks to 1234xxxx90; only a ten-digit result is masked.
                    String mynumber =
                            getShared("Number")
                                    .replaceAll("[^0-9]", "");

                    String masked = "";

                    // Mask the user's own number the same way pool entries are masked
                    if (mynumber.length() == 10)
                        masked = mynumber.substring(0, 4)
                                + "xxxx"
                                + mynumber.substring(8, 10);

                    if (number.equals(masked))
                        line.append("<font color='#ffcc00'>")
                                .append(number)
                                .append(" ← YOU")
                                .append("</font>");
                    else
                        line.append(number);

                    builder.append("➤ ")
                            .append(line)
                            .append("<br>");

                    // Past 6000 characters the oldest 2000 are dropped, so the log re-rendered
                    // each step stays bounded.
                    if (builder.length() > 6000)
                        builder.delete(0, 2000);

                    tv(R.id.liveoutput)
                            .setText(Html.fromHtml(builder.toString()));

                    ScrollView sv =
                            findViewById(R.id.liveScroll);
                    sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));

                    if (delay < 120) delay += 2;
                    // Reposting the same Runnable drives the chain; an exception in a step skips
                    // this line, and the chain stops there.
                    handler.postDelayed(this, delay);

                } catch (Exception ignored) {}
            }
        };

        handler.post(runnable);
    }

    /* ================= LIFECYCLE ================= */

    @Override protected void onDestroy() {
        super.onDestroy();
        try { handler.removeCallbacks(runnable); } catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Clearing every pending message first keeps a second copy of the chain from running
        // beside the reposted one.
        handler.removeCallbacksAndMessages(null);
        // the animation step removed above starts again until the winner is shown
        if (runnable != null && !finished) handler.post(runnable);
    }

    @Override public void onBackPressed() {
        startActivityFade(Home.class);
    }
}
