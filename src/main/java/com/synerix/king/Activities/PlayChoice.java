/*
 * Lets the player pick one of three play modes for the game chosen on PlayGame, whose name and
 * start and end times are read back from shared storage. Each button records its choice under
 * "playchoice" and opens the matching play screen. A handler loop checks once a second, while the
 * window has focus, whether the game's countdown has ended. If it has, the loop returns to
 * PlayGame, and onDestroy removes the loop.
 */
package com.synerix.king.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;

import com.synerix.king.R;

public class PlayChoice extends MainActivity {
    Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_choice);
        viewStub.inflate();
        // Hide the status layout
        LinearLayout statusLayout = findViewById(R.id.layout_status);
        if (statusLayout != null) statusLayout.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(vi -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber)); tv(R.id.top_txt2).setText(getShared("gamename"));
        NotifyUser(R.id.bell1,R.id.bell2); setToolbarBalance(R.id.bal);

        // PlayGame sets "Anim" before opening this screen, and it is consumed here so the text
        // slides up only on that entry. Any other entry slides down.
        if(getShared("Anim").equals("true")) {
            putShared("Anim", "");
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
            animation.setDuration(1000);
            findViewById(R.id.animateTxt).startAnimation(animation);
        }else{
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_down);
            animation.setDuration(1000);
            findViewById(R.id.animateTxt).startAnimation(animation);
        }
        // The runnable schedules its next run before doing any work, so an exception in the check,
        // swallowed below, never stops the once-a-second loop. The first run starts after 1ms.
        handler.postDelayed(new Runnable(){ @Override public void run() { handler.postDelayed(this, 1000);
                if(hasWindowFocus()) { try{ setToolbarBalance(R.id.bal);
                    String starttime = getShared("PlayStartTime"); String endtime = getShared("PlayEndTime");
                    // The third ';'-separated field of getCountdown's result carries the "ended"
                    // marker. A shorter result throws and is ignored until the next tick.
                    if(getCountdown(starttime, endtime).split(";")[2].contains("ended")) {
                        startActivityFade(PlayGame.class); }
                }catch(Exception e){ }
            }
        } }, 1);

        findViewById(R.id.play).setOnClickListener((View vis) -> {
            putShared("playchoice","Jodi"); startActivityFade(PlayJodi.class);
        });
        findViewById(R.id.play2).setOnClickListener((View vis) -> {
            putShared("playchoice","Cross"); startActivityFade(PlayOther.class);
        });
        findViewById(R.id.play3).setOnClickListener((View vis) -> {
            putShared("playchoice","NtoN"); startActivityFade(PlayNtoN.class);
        });
    }
    @Override public void onBackPressed() {
        // Makes PlayGame play its slide-in-down entry animation.
        putShared("Anim","true");
        startActivityFade(PlayGame.class);
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Without this the self-reposting runnable would keep running after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
