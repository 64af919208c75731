/*
 * Shows the HTML text stored under "Privacy Policy" on the terms layout, with back handled by
 * Finish().
 */
package com.synerix.king.Activities;

import android.os.Bundle;
import android.text.Html;

import com.synerix.king.R;

public class Privacy extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        tv(R.id.top_txt2).setText(Html.fromHtml("Privacy Policy"));
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("Privacy Policy")));
    }

    @Override
    public void onBackPressed() {
        Finish();
    }
}
