/*
 * Verifies the stored phone number through Firebase phone authentication and then confirms it with
 * the app's own verifyphone endpoint. Sending the code switches the layout from the send part to
 * the verify part and starts a countdown, ticking once per second, that controls when the resend
 * link works. Firebase returns a verification id in onCodeSent, and verifyCode pairs it with the
 * typed or automatically read six-digit code to sign in; only a successful sign-in stores the code
 * and starts the background request. The server reply then saves the number and opens the splash
 * screen after a second, sends the user back to enter another number, or shows its status as an
 * error.
 */
package com.synerix.king.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.firebase.FirebaseException;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.synerix.king.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthVerifyPhoneFB extends MainActivity {
    FirebaseAuth mAuth;
    String verificationId;
    /**
     * Seconds left before a resend is allowed. It counts down only once sentotp is true, and
     * sendFBOTP sets it to 60 first, so the starting value of 20 never appears on screen.
     */
    int timeout = 20;
    Thread verify;
    boolean sentotp = false;
    final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);


        mAuth = FirebaseAuth.getInstance();
// Installs the Play Integrity App Check provider, so Firebase calls from the app carry App Check
// tokens.
FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
edt(R.id.number).setText(getShared("Number"));

// The tick reposts itself first, so it keeps running every second until onDestroy clears the
// handler. After a send the label shows 59 down to 0, and one tick later it shows "Resend OTP".
handler.postDelayed(new Runnable() {
  @Override
  public void run() {
      handler.postDelayed(this, 1000);
      if (sentotp) {
          if (timeout>0) {
              --timeout;
              tv(R.id.resend).setText("" + timeout);
          }else{
              timeout = 0;
              tv(R.id.resend).setText("Resend OTP");
          }
      }


  }
}, 1000);


        // Built once here but started only after Firebase sign-in succeeds. It reads the number
        // field and the stored Username and OTP at the moment it runs, so putShared("OTP") must
        // come before the start.
        verify = new Thread() { public void run() {
            OkHttpClient client = new OkHttpClient();
            // A GET request whose parameters a, b and c are joined into the query string.
            String url = getShared("host") + "verifyphone.php?a=" + edt(R.id.number).getText().toString() + "&b=" + getShared("Username")+"&c="+getShared("OTP");
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    makeDelay(R.id.verify, "Time Out", "Verify");
                    Log.e("ERROR", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // On "true" the verified number replaces the stored one, and
                                    // the splash screen opens one second later through a new local
                                    // Handler.
                                    if (jsonObject.get("status").toString().equals("true") ) {
                                        putShared("Number", edt(R.id.number).getText().toString());
                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              startActivityFade(Splash.class);
                                          }
                                        }, 1000);
                                    } else {
                                        // This exact status string returns the user to the send
                                        // part with the button labels restored, so a different
                                        // number can be entered and a new code requested.
                                        if (jsonObject.get("status").toString().equals("Number exists, Please enter another number") ) {
                                            sendToast(jsonObject.get("status").toString());
                                            findViewById(R.id.verifypart).setVisibility(View.GONE);
                                            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
                                            tv(R.id.sendotp).setText("Send OTP");
                                            tv(R.id.verify).setText("Verify");
                                            edt(R.id.col1).setText("");
                                            findViewById(R.id.verifypart).setVisibility(View.GONE);
                                            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
                                        } else {
                                            makeDelay(R.id.verify, jsonObject.get("status").toString(), "Verify");
                                        }

                                    }

                                }catch (Throwable e){
                                    makeDelay(R.id.verify, "Server Error", "Verify");
                                    Log.e("ERROR",e.toString());
                                }
                            }
                        });
                    } else {
                        response.close();
                        makeDelay(R.id.verify, "Server Error", "Verify");
                    }
                }
            });
        }};
        findViewById(R.id.sendotp).setOnClickListener(v -> {
            // Exactly ten characters are required before Firebase is asked to send a code; the
            // "+91" prefix is added in sendFBOTP.
            if(edt(R.id.number).getText().toString().length()==10) {
                sendToast("Sending OTP...");
                findViewById(R.id.sendpart).setVisibility(View.GONE);
                findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                tv(R.id.info).setText("Enter code received on " + edt(R.id.number).getText().toString());
                sendFBOTP();
            }else{
                sendToast("Invalid Number");
            }
        });
        tv(R.id.resend).setOnClickListener(v -> {
    // Acts only when the countdown has reached zero. The 60 added here is replaced by the 60 set
    // in sendFBOTP, reached through the simulated sendotp click, which also checks the number
    // length again.
    if(timeout==0){
        timeout+=60;
        sendToast("Resending OTP...");
        findViewById(R.id.sendotp).performClick();
    }
        });




        findViewById(R.id.verify).setOnClickListener(v -> {
            String code = edt(R.id.otp).getText().toString();
            // Only the length is checked here; Firebase decides whether the code is correct.
            if (code.length() == 6) {
                verifyCode(code);
            } else {
                sendToast("Enter 6 Digit Code");
            }
        });
        findViewById(R.id.contactus).setOnClickListener(v -> {
            // Opens a WhatsApp chat with the stored company number after the 91 country code, with
            // a preset message.
            gotoUrl("https://wa.me/91"+getShared("comp_whatsapp")+"?text=Hi, I am having trouble in resetting password.");
        });
    }










    /**
     * Sets the countdown and sentotp before the request so the resend label starts ticking at
     * once; the result arrives later through mCallBack.
     */
    void sendFBOTP(){
        timeout = 60;
        sentotp  = true;
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber("+91" + edt(R.id.number).getText().toString())       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this)                 // Activity (for callback binding)
                        .setCallbacks(mCallBack)          // OnVerificationStateChangedCallbacks
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }
    /**
     * onCodeSent supplies the verificationId that verifyCode needs. onVerificationCompleted
     * handles automatic retrieval, where getSmsCode can be null, and in that case nothing happens.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            verificationId = s;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            String code = phoneAuthCredential.getSmsCode();
            if (code != null) {
                edt(R.id.otp).setText(code);
                verifyCode(code);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // On failure the send part is shown again and Firebase's message is shown in a toast,
            // so the user can try again.
            log(e.getMessage());
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
            sendToast(e.getMessage());
        }
    };
    /**
     * Builds a credential from the saved verificationId and the code, then signs in. Only a
     * successful task stores the code under "OTP" and starts the verify thread, which sends that
     * code in its request.
     */
    private void verifyCode(String code) {
        try {
            sendToast("Verifying...");
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    putShared("OTP",code);
                    try{
                        // The once-only start rule applies here too: a repeated start throws, and
                        // the body then runs on the calling thread instead.
                        verify.start();
                    }catch (Exception e){
                        verify.run();
                        Log.e("ERROR",e.toString());
                    }
                } else {
                    sendToast("Invalid OTP");
                }
            });
        } catch (Exception e) {
            log(e.getMessage());
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
            sendToast(e.getMessage());
        }
    }
    @Override
    public void onBackPressed() {
        startActivityFade(AuthLogin.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the countdown that reposts itself, so it stops once the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
