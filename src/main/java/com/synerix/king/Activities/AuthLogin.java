/*
 * Signs the user in by POSTing the number, the password and a per-install device id to login.php
 * on the stored host. The returned profile fields are saved and Splash is opened. The inputs are
 * pre-filled from the saved "Number" and "password", so a password saved by recovery appears here.
 * Links lead to the recovery and registration screens.
 */
package com.synerix.king.Activities;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *
 * Login Activity
 *
 */

public class AuthLogin extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edt(R.id.col1).setText(getShared("Number"));
        edt(R.id.col2).setText(getShared("password"));

        findViewById(R.id.forgot).setOnClickListener(v -> {
            startActivityFade(AuthForgotPasswordDevice.class);
        });

        findViewById(R.id.register).setOnClickListener(v -> {
            startActivityFade(AuthRegistration.class);
        });

        // Empty fields are checked in order and the first empty one gets focus. The request is
        // made only when both are filled.
        findViewById(R.id.login).setOnClickListener(v -> {
            if (edt(R.id.col1).getText().toString().isEmpty()) {
                edt(R.id.col1).setError("Please Enter Number");
                edt(R.id.col1).requestFocus();
            } else if (edt(R.id.col2).getText().toString().isEmpty()) {
                edt(R.id.col2).setError("Please Enter Password");
                edt(R.id.col2).requestFocus();
            } else {
                tv(R.id.login).setText("Validating...");
                Volley_Login();
            }
        });
    }

    void Volley_Login() {

        String device_uuid = getShared("device_uuid");
        // A null or empty value means no id exists yet. A random UUID is made once and reused on
        // later logins for as long as the preference remains.
        if (device_uuid == null || device_uuid.equals("")) {
            device_uuid = UUID.randomUUID().toString();
            putShared("device_uuid", device_uuid);
        }
        // Copied to a variable that is never reassigned, because the anonymous getParams class can
        // capture only effectively final locals and device_uuid may be reassigned above.
        String device_id = device_uuid;
        String path = "login.php";
        String url = getShared("host") + path;
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(new JSONTokener(response));
                        // On success every profile field is stored before "Logged" is set to
                        // "true" and Splash is opened. A missing key throws and is reported as
                        // "Server Error" instead.
                        if (jsonObject.get("status").toString().equals("true")) {

                            putShared("userID", jsonObject.get("userid").toString());
                            putShared("Username", jsonObject.get("username").toString());
                            putShared("password", jsonObject.get("password").toString());
                            putShared("Number", jsonObject.get("phone").toString());
                            putShared("refcode", jsonObject.get("refcode").toString());
                            putShared("ownrefcode", jsonObject.get("ownrefcode").toString());
                            putShared("userrole", jsonObject.get("userrole").toString());

                            sendToast("Welcome Back " + jsonObject.get("username").toString());
                            tv(R.id.login).setText("Login Success");
                            putShared("Logged", "true");

                            startActivityFade(Splash.class);
                        } else {
                            // Any other status text is shown on the Login button through
                            // makeDelay.
                            makeDelay(R.id.login, jsonObject.get("status").toString(), "LOGIN");
                        }
                    } catch (Exception e) {
                        makeDelay(R.id.login, "Server Error", "LOGIN");
                    }
                }, error -> {
            // Every Volley error, not only timeouts, is shown as "Time Out".
            makeDelay(R.id.login, "Time Out", "LOGIN");
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("a", edt(R.id.col1).getText().toString());
                params.put("b", edt(R.id.col2).getText().toString());
                params.put("f", device_id);
                return params;
            }
        };
        mRequestQueue.add(mStringRequest);
    }
}
