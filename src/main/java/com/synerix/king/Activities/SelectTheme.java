/*
 * Lets the user choose one of eight primary and eight secondary themes by tapping an image. The
 * stored choice is an index into p_imgs or s_imgs, and the matching image gets a tick. Each tap
 * stores the new index and restarts this activity so the ticks are drawn again.
 */
package com.synerix.king.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;

import com.synerix.king.R;

public class SelectTheme extends MainActivity {
    /**
     * Both arrays hold eight ids, and a stored index selects the ticked image, so a stored value
     * outside 0 to 7 would throw.
     */
    int[] p_imgs = {
            R.id.p1, R.id.p2, R.id.p3, R.id.p4,
            R.id.p5, R.id.p6, R.id.p7, R.id.p8
    };
    int[] s_imgs = {
            R.id.s1, R.id.s2, R.id.s3, R.id.s4,
            R.id.s5, R.id.s6, R.id.s7, R.id.s8
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_select_theme);
        viewStub.inflate();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        tv(R.id.top_txt2).setText("Select Theme");

        // show currently selected theme with tick
        imv(p_imgs[getSharedInt(App_Theme_1, "0")]).setImageResource(R.drawable.tick);
        // With nothing stored, primary index 0 and secondary index 6 (the seventh image) are
        // ticked.
        imv(s_imgs[getSharedInt(App_Theme_2, "6")]).setImageResource(R.drawable.tick);

        // selecting a primary or secondary theme stores it and reloads this activity
        for (int i = 0; i < s_imgs.length; i++) {
            int finalI = i;
            imv(p_imgs[i]).setOnClickListener(view1 -> {
                putShared(App_Theme_1, "" + finalI);
                startActivityFade(SelectTheme.class);
            });
            imv(s_imgs[i]).setOnClickListener(view1 -> {
                putShared(App_Theme_2, "" + finalI);
                startActivityFade(SelectTheme.class);
            });
        }
    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}
