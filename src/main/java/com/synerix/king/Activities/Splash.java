package com.synerix.king.Activities;

import android.os.Bundle;

/**
 * Launcher: loads the service's config into prefs, arms the low-balance prompt for this start and
 * opens the login, the phone verification (Firebase or SMS, by the config's otp_mode) or Home.
 */
public class Splash extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        putShared("dialogopen", "false");
        Volley_Company(true, () -> {
            if (!getShared("Logged").equals("true"))
                startActivityFade(AuthLogin.class);
            else if (!getShared("phone_verified").equals("true"))
                startActivityFade(getShared("otp_mode").equals("FB") ? AuthVerifyPhoneFB.class : AuthVerifyPhoneSMS.class);
            else
                startActivityFade(Home.class);
        });
    }
}
