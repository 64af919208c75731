/*
 * Congratulates the user on a win, reading the amount, game name and stake from the launching
 * intent's extras win, gamename and bid. The invite button copies the stored referral code and
 * shares a message with that code and the app link. A repeating Handler check returns to Home once
 * the window has focus, and onDestroy clears it.
 */
package com.synerix.king.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.synerix.king.R;

public class YouAreWinner extends MainActivity {

    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_you_are_winner);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.neotoolight));
        try {
            Intent winintent = getIntent();
            String won = winintent.getStringExtra("win");
            tv(R.id.earned).setText("You Won - ₹"+won);
            tv(R.id.desc).setText("From the game you played on "+winintent.getStringExtra("gamename")+" with ₹"+winintent.getStringExtra("bid")+" today.");
            findViewById(R.id.invite).setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode"));
                clipboard.setPrimaryClip(clip);
                sendToast("Referral Code Copied Successfully");
                shareText("I won ₹"+won+" from this awesome app. Install this app, Register with applying my referral code : "+getShared("ownrefcode")+" and win like me.\n\n"+getShared("appUrl"));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });
            // The first check waits 500,000 ms, about 8.3 minutes. Each check then reposts itself
            // every 5 seconds before testing focus, so it keeps running after goback until
            // onDestroy removes it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.postDelayed(this, 5000);
                        boolean hasFocus = hasWindowFocus();
                        if (hasFocus) goback();
                    } catch (Exception e) {
                        log("ERROR1", e.getMessage());
                    }
                }
            }, 500000);
        } catch (Exception ignored) { }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity before goback opens Home.
        super.onBackPressed();
        goback();
    }

    void goback() {
        startActivityFade(Home.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
