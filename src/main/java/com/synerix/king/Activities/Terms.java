package com.synerix.king.Activities;

import android.os.Bundle;
import android.text.Html;

import com.synerix.king.R;

public class Terms extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        tv(R.id.top_txt2).setText(Html.fromHtml("Terms & Conditions"));
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("Terms & Conditions")));
    }

    @Override
    public void onBackPressed() {
        Finish();
    }
}
