/*
 * Lists notifications from the cached text stored under "NotificationResponse" without a network
 * call. The text is turned into NotificationModel objects, ordered by date and time, and each one
 * is inflated from the notifications row layout into the container. Opening the screen also copies
 * the stored count1 value, "0" when unset, into count2 and count3.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.synerix.king.Models.NotificationModel;
import com.synerix.king.R;

import java.util.ArrayList;
import java.util.List;

public class Notifications extends MainActivity {

    List<NotificationModel> Notifications = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_notifications);
        viewStub.inflate();
        // Hide the status layout
        LinearLayout statusLayout = findViewById(R.id.layout_status);
        if (statusLayout != null) statusLayout.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(vi -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        tv(R.id.top_txt2).setText("Notifications");
        putShared("count3",getShared("count1","0"));
        putShared("count2",getShared("count1","0"));
        // Hide loading and show results directly from cache
        Notifications_Filler();
    }

    @Override public void onBackPressed() {
        startActivityFade(Home.class);
    }

    /**
     * Any failure is logged with its first stack frame, and rows added before it stay visible.
     */
    void Notifications_Filler() {
        try {
            Notifications = custstrToNotiList(getShared("NotificationResponse"));
            // List.sort is stable, so sorting by time and then by date leaves date as the main
            // order, with time breaking ties within a day. Both sorts need API 24, so older
            // devices keep the stored order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Notifications.sort(new MainActivity.TimeSorter());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Notifications.sort(new MainActivity.DateSorter());

            Typeface face  =  Typeface.createFromAsset(getAssets(), "font1.ttf");
            Typeface bface =  Typeface.createFromAsset(getAssets(), "fontbold.ttf");
            LinearLayout ll; LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ll = findViewById(R.id.ntcontainer); findViewById(R.id.loading).setVisibility(View.GONE);
            // An empty list shows the placeholder view instead of rows, and the loading view is
            // hidden either way.
            if(Notifications.size() == 0) findViewById(R.id.cntent).setVisibility(View.VISIBLE);
            for (int i = 0; i<Notifications.size();i++) {
                View f = inflater.inflate(R.layout.notifications, null); TextView title = f.findViewById(R.id.title);
                title.setTypeface(bface);
                TextView desc = f.findViewById(R.id.desc); desc.setTypeface(face);
                TextView time = f.findViewById(R.id.time); time.setTypeface(face);
                // Title, message and date line all pass through Html.fromHtml, so markup in the
                // stored text is rendered, and the title gets a leading <b> to make it bold.
                title.setText(Html.fromHtml("<b>"+Notifications.get(i).getTitle()));
                desc.setText(Html.fromHtml(Notifications.get(i).getMessage()));
                time.setText(Html.fromHtml(cmp1(Notifications.get(i).getAdd_date())+" at "+cmp2(Notifications.get(i).getAdd_time())));
                ll.addView(f);
            }
        } catch (Exception e) { log("VOLLEY_ERROR","Error :LINE "+e.getStackTrace()[0]+" : "+e.getMessage());}
    }
}
