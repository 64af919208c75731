package com.synerix.king.Activities;

import android.os.Bundle;

/**
 * Opens the forgot-password screen of the OTP method in use (config otp_mode: Firebase or SMS).
 */
public class AuthForgotPasswordDevice extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityFade(getShared("otp_mode").equals("FB") ? AuthForgotPasswordFB.class : AuthForgotPasswordSMS.class);
    }
}
