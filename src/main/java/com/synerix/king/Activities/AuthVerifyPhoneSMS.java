/*
 * Verifies a phone number with a one-time code. The user confirms the number in a dialog, and a
 * background request asks the server to send a code; on a "true" status the screen swaps from the
 * send section to the verify section. The SMS retriever and a registered receiver then fill the
 * code field, and press Verify when the window has focus, but only after a send has succeeded. A
 * one-second handler loop counts down the resend delay. A second request checks the code, stores
 * the number and moves to the splash screen, and both request Thread objects are built once in
 * onCreate and reused by the click handlers.
 */
package com.synerix.king.Activities;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.synerix.king.Interfaces.SMS_Detector;
import com.synerix.king.Interfaces.SMS_Key;
import com.synerix.king.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

//This Activity is for Verifying Phone with SMS after user enters phone number and sends it for verification to server through send otp button

public class AuthVerifyPhoneSMS extends MainActivity {

    /**
     * Captured from the number field when Send OTP is clicked. The confirm dialog, the info text
     * and the verify URL all use this value, not whatever the field holds later.
     */
    String phoneNumber;
    /**
     * Starts at 20 and only counts down after a send succeeded; a resend click sets it back to 60.
     */
    int timeout = 20; //seconds left before the OTP can be resent
    /**
     * Set true in one place, on the UI thread, after the send request returns status "true". It
     * gates both the code auto-fill and the resend countdown.
     */
    boolean sentotp = false;
    /**
     * A Thread object can be started only once; a second start throws IllegalThreadStateException.
     * The catch blocks at the call sites then call run() directly on the UI thread, which still
     * only enqueues the request.
     */
    Thread sendotp;
    Thread verify;
    SMS_Detector sms_detector;
    /**
     * Created while the activity is being built on the main thread, so posted runnables run on the
     * UI thread; onDestroy clears everything posted to it.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);
        edt(R.id.number).setText(getShared("Number"));

        // get sms app key and starting sms listener -------------
        SmsRetrieverClient client = SmsRetriever.getClient(this /* context */);
        // The success and failure listeners are empty, so a failed retriever start is silent and
        // the code must be typed by hand.
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(aVoid -> {
        });
        task.addOnFailureListener(e -> {
        });
        // Kept for the send request, which appends its app signature list to the URL.
        SMS_Key appSignatureHelper = new SMS_Key(this);
        sms_detector = new SMS_Detector();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(sms_detector, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
        sms_detector.init(new SMS_Detector.OTPReceiveListener() {
            @Override
            public void onOTPReceived(String otp) {
                // A code that arrives before any successful send is dropped.
                if (sentotp) {
                    edt(R.id.otp).setText(otp);
                    // The automatic click happens only while this window has focus, so not while a
                    // dialog is shown over it.
                    if (hasWindowFocus()) {
                        findViewById(R.id.verify).performClick();
                    }
                }
            }

            @Override
            public void onOTPTimeOut() {
            }
        });

        // Times Out the Resends Otp Button when clicked
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposts itself before anything else, so the tick repeats every second until
                // onDestroy removes callbacks. With timeout 20 after a send, the label reads 19,
                // 18 … 0, and the tick after 0 shows "Resend OTP".
                handler.postDelayed(this, 1000);
                if (sentotp) { //check if earlier otp was sent then only starts
                    if (timeout > 0) {
                        timeout--;
                        tv(R.id.resend).setText("" + timeout);
                    } else {
                        timeout = 0;
                        tv(R.id.resend).setText("Resend OTP");
                    }
                }
            }
        }, 1000);

        // Thread to Send OTP -------------
        sendotp = new Thread() { public void run() {
            OkHttpClient client = new OkHttpClient();
            // The number is read from the field when the request is built, not taken from
            // phoneNumber.
            String url = getShared("host") + "sendotp.php?a=" + edt(R.id.number).getText() + "&b=" + appSignatureHelper.getAppSignatures().toString();
            Request request = new Request.Builder().url(url).build();
            // enqueue delivers callbacks on an OkHttp worker thread, so view changes in the
            // success path go through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    makeDelay(R.id.sendotp, "Time Out", "Send OTP");
                    log("ERROR", e.getMessage());
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is read on the worker thread before posting, because string()
                        // does I/O and can be read only once.
                        String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // Any status other than "true" is shown as a toast, and the
                                    // send section stays visible.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        sentotp = true;
                                        tv(R.id.info).setText("Sit back & relax we will try to auto verify your number " + phoneNumber + ". if not, you can manually enter otp later.");
                                        findViewById(R.id.sendpart).setVisibility(View.GONE);
                                        findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                                    } else {
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Throwable t) {
                                    makeDelay(R.id.sendotp, "Server Error", "Send OTP");
                                    log("ERROR", t.toString());
                                }
                            }
                        });
                    } else {
                        // The unsuccessful response is closed to release its connection.
                        response.close();
                        makeDelay(R.id.sendotp, "Server Error", "Send OTP");
                    }
                }
            });
        }};

        // Thread to verify Phone -------------
        verify = new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Sends the number captured at click time, the stored username and the typed code.
                String url = getShared("host") + "verifyphone.php?a=" + phoneNumber + "&b=" + getShared("Username") + "&c=" + edt(R.id.otp).getText().toString();
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        makeDelay(R.id.verify, "Time Out", "Verify");
                        Log.e("ERROR", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String resString = response.body().string();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                        if (jsonObject.get("status").toString().equals("true")) {

                                            // The number is saved only after the server accepts
                                            // the code; the splash screen opens one second later.
                                            putShared("Number", edt(R.id.number).getText().toString());

                                            //go to splash after a short delay
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startActivityFade(Splash.class);
                                                }
                                            }, 1000);
                                        } else if (jsonObject.get("status").toString().equals("Number exists, Please enter another number")) {
                                            sendToast(jsonObject.get("status").toString());
                                            tv(R.id.sendotp).setText("Send OTP");
                                            tv(R.id.verify).setText("Verify");
                                            edt(R.id.col1).setText("");
                                            findViewById(R.id.verifypart).setVisibility(View.GONE);
                                            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
                                        } else {
                                            // Any other status text is passed to makeDelay
                                            // together with the "Verify" label.
                                            makeDelay(R.id.verify, jsonObject.get("status").toString(), "Verify");
                                        }
                                    } catch (Throwable t) {
                                        makeDelay(R.id.verify, "Server Error", "Verify");
                                        Log.e("ERROR", t.toString());
                                    }
                                }
                            });
                        } else {
                            response.close();
                            makeDelay(R.id.verify, "Server Error", "Verify");
                        }
                    }
                });
            }
        };

        // buttons service --------------------------------
        findViewById(R.id.contactus).setOnClickListener(view -> {
            gotoUrl("https://wa.me/91" + getShared("comp_whatsapp") + "?text=Hi, I am having trouble in resetting password.");
        });

        //click Send OTP Button, shows confirm dialog
        findViewById(R.id.sendotp).setOnClickListener(view -> {
            try {
                // Captured before the dialog so that the dialog message and the later verify
                // request use the same value.
                phoneNumber = edt(R.id.number).getText().toString();
                alertconfirm();
            } catch (Exception e) {
                Log.e("ERROR", e.toString());
            }
        });

        //click Resend Section Button
        findViewById(R.id.resend).setOnClickListener(view -> {
            // Clicks are ignored until the countdown reaches zero; the countdown then restarts
            // from 60.
            if (timeout <= 0) {
                tv(R.id.sendotp).setText("Sending OTP...");
                timeout = 60;
                try {
                    sendotp.start();
                } catch (Exception e) {
                    sendotp.run();
                }
            }
        });

        //click Verify Button
        findViewById(R.id.verify).setOnClickListener(view -> {
            try {
                EditText otpField = findViewById(R.id.otp);
                String otp = otpField.getText().toString();
                // An empty field is rejected locally without a request.
                if (!otp.isEmpty()) { // the server checks the code
                    tv(R.id.verify).setText("Validating...");
                    try {
                        verify.start();
                    } catch (Exception e) {
                        verify.run();
                        Log.e("ERROR", e.toString());
                    }
                } else {
                    makeDelay(R.id.verify, "Incorrect OTP", "Verify");
                }
            } catch (Exception t) {
                Log.e("ERROR", t.toString());
            }
        });
    }

    //Confirm Alert Dialog when Send OTP is clicked
    void alertconfirm() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Confirm Phone")
                .setMessage("We will be verifying your phone - " +
                        phoneNumber + "\n" +
                        "\n" + "Is this OK, or you would like to edit your number.")
                .setCancelable(true)
                .setPositiveButton("OK, Send OTP", new DialogInterface.OnClickListener() {
                    // Only this button sends the code; cancelling the dialog sends nothing.
                    public void onClick(DialogInterface dialog, int id) {
                        tv(R.id.sendotp).setText("Sending OTP...");
                        try {
                            sendotp.start();
                        } catch (Exception e) {
                            sendotp.run();
                            Log.e("ERROR", e.toString());
                        }
                    }
                })
                .setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // EDIT sends nothing; it marks the number field with an error and moves
                        // focus there.
                        edt(R.id.number).setError("Please Enter Valid Phone To Verify");
                        edt(R.id.number).requestFocus();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the login screen instead of just closing this one.
        startActivityFade(AuthLogin.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing callbacks ends the self-reposting countdown; without it the loop would keep
        // posting after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(sms_detector);
    }
}
