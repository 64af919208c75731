/*
 * Recovers a password through the app's own server. A ten-digit number, confirmed in a dialog,
 * goes to sendotp.php together with the SMS_Key signatures, and the SMS Retriever receiver types
 * the code in when the text arrives. The code is then sent to forgot.php. On success the number,
 * user name and password are stored, and the password is shown and copied to the clipboard. Both
 * requests run through OkHttp's async callbacks and switch to runOnUiThread before touching views.
 * The same one-second ticker as elsewhere runs the resend countdown.
 */
package com.synerix.king.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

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

public class AuthForgotPasswordSMS extends MainActivity {

    int timeout = 60;
    boolean sentotp = false;
    /**
     * Captured when Send is tapped. The verify request and info text use this copy, while the send
     * request re-reads the number field.
     */
    String phoneNumber;
    /**
     * Built once in onCreate. Thread.start on an already started thread throws
     * IllegalThreadStateException, so later sends fall back to run(). That executes on the UI
     * thread, but run() only enqueues an async OkHttp call.
     */
    Thread sendotp, verify;
    /**
     * Registered in onCreate and unregistered in onDestroy. That pairing must be kept, or
     * unregisterReceiver will throw.
     */
    SMS_Detector sms_detector;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        edt(R.id.number).setText(getShared("Number"));


        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // Starts listening for a retrievable SMS. The result only matters for auto-fill, since the
        // code can always be typed.
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(aVoid -> {
            // API successfully started
        });

        // Failure is only logged. Manual entry still works.
        task.addOnFailureListener(e -> {
            // Fail to start API
            log(e.getMessage());
        });
        SMS_Key appSignatureHelper = new SMS_Key(this);

        sms_detector = new SMS_Detector();
        // The receiver gets the SMS Retriever broadcast. The listener below turns it into a code.
        registerReceiver(sms_detector, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
        sms_detector.init(new SMS_Detector.OTPReceiveListener() {
            @Override
            public void onOTPReceived(String otp) {
                // Codes that arrive before an OTP is confirmed as sent are ignored. Verify is
                // auto-clicked only when the window has focus, for example not while a dialog is
                // covering it.
                if (sentotp) {
                    edt(R.id.otp).setText(otp);
                    if (hasWindowFocus())
                        findViewById(R.id.verify).performClick();
                }
            }

            @Override
            public void onOTPTimeOut() {

            }
        });

        // Same countdown ticker as the Firebase screen. It counts only while sentotp is true and
        // is stopped in onDestroy.
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.postDelayed(this, 1000);
                if (sentotp) {
                    if (timeout > 0) {
                        timeout -= 1;
                        tv(R.id.resend).setText("" + timeout);
                    } else {
                        timeout = 0;
                        tv(R.id.resend).setText("Resend OTP");
                    }
                }
            }
        }, 1000);

        sendotp = new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Reads the number field and passes the toString of the SMS_Key signatures as
                // parameter b.
                String url = getShared("host") + "sendotp.php?a=" + edt(R.id.number).getText().toString() + "&b=" + appSignatureHelper.getAppSignatures().toString();
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        // On network failure the button gets a message plus its normal label
                        // through makeDelay. The panels stay as they are.
                        makeDelay(R.id.sendotp, "Time Out", "Send OTP");
                        log("ERROR", e.getMessage());
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read on OkHttp's thread, because string() does I/O. Only
                            // the parsed result is handled on the UI thread.
                            final String resString = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                        if (jsonObject.get("status").toString().equals("true")) {
                                            // The flag is cleared first, so an unknown number
                                            // stops the countdown. Only "exists" equal to "true"
                                            // sets it and opens the verify panel.
                                            sentotp = false;
                                            if (jsonObject.get("exists").toString().equals("true")) {
                                                sentotp = true;

                                                tv(R.id.info).setText("Sit back & relax we will try to auto verify your number " + phoneNumber + ". if not, you can manually enter otp later.");
                                                findViewById(R.id.sendpart).setVisibility(View.GONE);
                                                findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                                            } else {
                                                sendToast("Number Doesn't Exists");
                                                findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
                                                tv(R.id.sendotp).setText("Send OTP");
                                            }
                                        } else {
                                            // A status other than "true" is shown as a toast, and
                                            // the button keeps the text "Sending OTP...".
                                            sendToast(jsonObject.get("status").toString());
                                        }
                                    } catch (Throwable e) {
                                        makeDelay(R.id.sendotp, "Server Error", "Send OTP");
                                        log("ERROR", e.toString());
                                    }
                                }
                            });
                        } else {
                            // The unsuccessful response is closed here. On the success path,
                            // string() consumes and closes the body.
                            response.close();
                            makeDelay(R.id.sendotp, "Server Error", "Send OTP");
                        }
                    }
                });
            }
        };

        verify = new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Example: number 9876543210 with code 1234 requests host +
                // forgot.php?a=9876543210&b=1234.
                String url = getShared("host") + "forgot.php?a=" + phoneNumber + "&b=" + edt(R.id.otp).getText().toString();
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        makeDelay(R.id.verify, "Time Out", "Verify");
                        log("ERROR", e.getMessage());
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            final String resString = response.body().string();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                        // On success the server's user name and password replace
                                        // the stored ones. The password panel then shows and
                                        // copies them, falling back to "XX XX XX XX XX" if no
                                        // password is stored.
                                        if (jsonObject.get("status").toString().equals("true")) {
                                            putShared("Number", phoneNumber);
                                            putShared("Username", jsonObject.get("User_Name").toString());
                                            putShared("password", jsonObject.get("Password").toString());
                                            findViewById(R.id.verifypart).setVisibility(View.GONE);
                                            findViewById(R.id.passwordpart).setVisibility(View.VISIBLE);
                                            tv(R.id.password).setText(getShared("password", "XX XX XX XX XX"));

                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("label", getShared("password", "XX XX XX XX XX"));
                                            clipboard.setPrimaryClip(clip);

                                            sendToast("Password Copied Successfully");
                                        } else {
                                            // The server's status text is shown on the Verify
                                            // button, so the user can correct the code and try
                                            // again.
                                            makeDelay(R.id.verify, jsonObject.get("status").toString(), "Verify");
                                        }
                                    } catch (Throwable e) {
                                        makeDelay(R.id.verify, "Server Error", "Verify");
                                        log("ERROR", e.toString());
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

        findViewById(R.id.contactus).setOnClickListener(v -> {
            gotoUrl("https://wa.me/91" + getShared("comp_whatsapp") + "?text=Hi, I am having trouble in resetting password.");
        });
        // Only a ten-character number goes on to the confirmation dialog. Anything else marks the
        // field with an error.
        findViewById(R.id.sendotp).setOnClickListener(v -> {
            try {
                phoneNumber = edt(R.id.number).getText().toString();
                if (phoneNumber.length() == 10) {
                    alertconfirm();
                } else {
                    edt(R.id.number).setError("Please Enter valid Number to Verify");
                }
            } catch (Exception e) {
                log("ERROR", e.toString());
            }
        });

        // Acts only once the countdown reaches 0. It restarts at 60 and resends through the same
        // thread, falling back to run() once that thread has already been started.
        findViewById(R.id.resend).setOnClickListener(v -> {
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

        findViewById(R.id.verify).setOnClickListener(v -> {
            try {
                String otp = edt(R.id.otp).getText().toString();
                // Any non-empty code is sent. Its correctness is judged only by forgot.php's
                // status.
                if (!otp.isEmpty()) { // the server checks the code
                    tv(R.id.verify).setText("Validating...");
                    try {
                        verify.start();
                    } catch (Exception e) {
                        verify.run();
                        log("ERROR", e.toString());
                    }

                } else {
                    makeDelay(R.id.verify, "Incorrect OTP", "Verify");
                }
            } catch (Exception e) {
                log("ERROR", e.getMessage());
            }
        });
    }

    /**
     * Shows phoneNumber for confirmation. OK sends the OTP; EDIT flags the number field and
     * focuses it. Cancelling the dialog sends nothing.
     */
    void alertconfirm() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Confirm Phone")
                .setMessage("We will be verifying your phone - " + phoneNumber +
                        "\n\nIs this OK, or you would like to edit your number.")
                .setCancelable(true)
                .setPositiveButton("OK, Send OTP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv(R.id.sendotp).setText("Sending OTP...");
                        try {
                            sendotp.start();
                        } catch (Exception e) {
                            sendotp.run();
                            log("ERROR", e.toString());
                        }
                    }
                })
                .setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edt(R.id.number).setError("Please Enter Valid Phone To Verify");
                        edt(R.id.number).requestFocus();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the login screen.
        startActivityFade(AuthLogin.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Unregisters the receiver registered in onCreate, after the ticker has been stopped.
        unregisterReceiver(sms_detector);
    }
}
