/*
 * Shows the user's referral code, the referral percentage and the stored referral earnings, and
 * fetches the total number of referrals from the server. The copy button puts the code on the
 * clipboard. The share button does the same and also passes the stored share text, app link and
 * code to shareText. Back returns to Home.
 */
package com.synerix.king.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ReferEarn extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.neotoolight));
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_refer_earn);
        viewStub.inflate();
        findViewById(R.id.menu).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        // FLAG_LAYOUT_NO_LIMITS lets the window draw past the screen insets, under the system
        // bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        tv(R.id.mycode).setText(getShared("ownrefcode"));
        tv(R.id.percent).setText("Get " + getShared("referral") + "% Add Money");
        tv(R.id.mywinnings).setText(getShared("stats_referral"));
        Volley_TotalReferrals();
        findViewById(R.id.myreferrals).setOnClickListener(v -> startActivityFade(HistoryReferral.class));
        findViewById(R.id.copy).setOnClickListener(v -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "XX" is the fallback given to getShared when no code is stored; any failure here
                // is silently ignored, so no toast appears.
                ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode", "XX"));
                clipboard.setPrimaryClip(clip);
                sendToast("Referral Code Copied Successfully");
            } catch (Exception ignored) {
            }
        });
        findViewById(R.id.share).setOnClickListener(v -> {
            // Unlike the copy button, this block has no try, so a clipboard failure here stops the
            // share from being reached.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode", "XX"));
            clipboard.setPrimaryClip(clip);
            sendToast("Referral Code Copied Successfully");
            shareText(getShared("sharetext") + "\n\nApp Link : " + getShared("appUrl") + "\n\n" + getShared("shareReferralText") + "\nReferral Code : " + getShared("ownrefcode"));
        });

    }


    /**
     * Asks the server for the referral count and shows it only when status is the string "true";
     * parse and network errors are only logged, and the label keeps its layout text.
     */
    void Volley_TotalReferrals() {
        String url = getShared("host") + "totalReferrals.php?a=" + getShared("userID");
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject obj = new JSONObject(new JSONTokener(response));
                if (obj.getString("status").equals("true")) {
                    tv(R.id.totalreferrals).setText("Total Referrals : " + obj.getString("total_referrals"));
                }
            } catch (Exception e) {
                log("REFERRALS", e.getMessage());
            }
        }, error -> {
            log("REFERRALS", error.toString());
        });
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}
