/*
 * Recovers a saved password by phone number. Tapping Send looks the ten-digit number up on the
 * server, whose reply carries the account password, and that password is held under the
 * "Tpassword" preference. Firebase phone authentication then texts a code to the number with a +91
 * prefix. When sign-in with that code succeeds, the held password is promoted to "password",
 * shown, and copied to the clipboard. A one-second handler loop runs the resend countdown once an
 * OTP is out, and the send, verify and password panels are swapped by visibility as the flow moves
 * on.
 */
package com.synerix.king.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseException;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.synerix.king.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthForgotPasswordFB extends MainActivity {

    /**
     * Seconds left before Resend is accepted. The ticker counts it down to 0, and the resend
     * handler acts only when it is exactly 0.
     */
    int timeout = 60;
    /**
     * Becomes true in sendFBOTP. Until then the ticker does nothing.
     */
    boolean sentotp = false;
    /**
     * Set by onCodeSent. verifyCode pairs it with the typed code, so a code entered before it
     * arrives has no verification id to go with.
     */
    String verificationId;
    FirebaseAuth mAuth;
    /**
     * Created with the activity on the main thread, so posted Runnables run there and can update
     * views directly.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);


        mAuth = FirebaseAuth.getInstance();

        // App Check is installed before any sendFBOTP call, so it is in place for the phone-auth
        // requests.
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance());


        // Pre-fills the number last saved under "Number".
        edt(R.id.number).setText(getShared("Number"));

        // Self-rescheduling ticker. Each run posts itself again one second later, so it keeps
        // going until onDestroy clears the handler. Once sentotp is set, a timeout of 60 shows 59
        // after the first tick. From 0 on, every tick shows "Resend OTP".
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.postDelayed(this, 1000L);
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
        }, 1000L);

        // Only the length is checked. The OTP is not sent here; Volley_Find starts it only if the
        // server finds the user.
        findViewById(R.id.sendotp).setOnClickListener(v -> {
            if (edt(R.id.number).getText().toString().length() == 10) {
                sendToast("Finding...");
                Volley_Find(edt(R.id.number).getText().toString());
            } else {
                sendToast("Invalid Number");
            }

        });
        // Works only when the countdown is exactly 0. Clicking Send repeats the server lookup, and
        // sendFBOTP then sets the timeout back to 60.
        tv(R.id.resend).setOnClickListener(v -> {
            if (timeout == 0) {
                timeout += 60;
                sendToast("Resending OTP...");
                findViewById(R.id.sendotp).performClick();
            }
        });
        findViewById(R.id.verify).setOnClickListener(v -> {
            String otp = edt(R.id.otp).getText().toString();
            if (otp.length() == 6) {
                verifyCode(otp);
            } else {
                sendToast("Enter 6 Digit Code");
            }
        });
        // Opens a chat link to the support number stored under "comp_whatsapp", with the 91
        // country prefix and a prefilled message.
        findViewById(R.id.contactus).setOnClickListener(v -> {
            gotoUrl("https://wa.me/91" + getShared("comp_whatsapp") + "?text=Hi, I am having trouble in resetting password.");
        });
    }

    void sendFBOTP() {
        // The countdown and flag are set before the request, so the ticker starts counting at once
        // rather than waiting for the code.
        timeout = 60;
        sentotp = true;
        // The number is re-read from the field, and Firebase is given a 60-second verification
        // timeout.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(mAuth)
                .setPhoneNumber("+91" + edt(R.id.number).getText().toString())
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(AuthForgotPasswordFB.this)
                .setCallbacks(mCallBack)
                .build();

        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Firebase reports code delivery, automatic completion and failure through these callbacks, on
     * the activity set in sendFBOTP.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(@NonNull String s, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            verificationId = s;
        }

        @Override
        public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
            // A completed credential may carry no SMS code. In that case nothing happens and the
            // user cannot get past the verify panel automatically.
            final String code = phoneAuthCredential.getSmsCode();
            if (code != null) {
                // Puts the retrieved code in the field and verifies it exactly as a typed code
                // would be.
                edt(R.id.otp).setText(code);
                verifyCode(code);
            }
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            log(e.getMessage());
            // Any verification failure returns the user to the send panel so the number can be
            // tried again.
            findViewById(R.id.verifypart).setVisibility(View.GONE);
            findViewById(R.id.sendpart).setVisibility(View.VISIBLE);
            sendToast(e.getMessage());
        }
    };

    /**
     * Builds a credential from verificationId and the code, then signs in asynchronously. On
     * success, the number and the password held in "Tpassword" become the saved login. The display
     * and clipboard fall back to "XX XX XX XX XX" when no password is stored. A wrong code only
     * shows "Invalid OTP" and leaves the verify panel up for another try. Anything thrown before
     * the listener is attached sends the user back to the send panel.
     */
    private void verifyCode(String code) {
        try {
            sendToast("Verifying...");
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    putShared("Number", edt(R.id.number).getText().toString());
                    putShared("password", getShared("Tpassword"));
                    findViewById(R.id.verifypart).setVisibility(View.GONE);
                    findViewById(R.id.passwordpart).setVisibility(View.VISIBLE);
                    tv(R.id.password).setText(getShared("password", "XX XX XX XX XX"));
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", getShared("password", "XX XX XX XX XX"));
                    clipboard.setPrimaryClip(clip);
                    sendToast("Password Copied Successfully");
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

    void Volley_Find(String num) {
        String path = "findUser.php";
        // Example: with host "h/" and number 9876543210, the request goes to
        // h/findUser.php?a=9876543210.
        String url = getShared("host") + path + "?a=" + num;
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(new JSONTokener(response));
                        // "status" is compared as text, so a JSON boolean true and the string
                        // "true" both pass. Any other status is shown as a toast.
                        if (jsonObject.get("status").toString().equals("true")) {
                            sendToast("Sending OTP...");
                            findViewById(R.id.sendpart).setVisibility(View.GONE);
                            findViewById(R.id.verifypart).setVisibility(View.VISIBLE);
                            tv(R.id.info).setText("Enter code received on " + edt(R.id.number).getText().toString());
                            // The password is stored before the OTP is sent, so verifyCode can
                            // promote it after sign-in.
                            putShared("Tpassword", jsonObject.get("Password").toString());
                            sendFBOTP();
                        } else {
                            sendToast(jsonObject.get("status").toString());
                        }
                    } catch (Exception e) {
                        // Parse failures and missing keys are only logged, and the screen stays on
                        // the send panel.
                        log("VOLLEY_HOME", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                }, error -> retryLater(() -> Volley_Find(num)));
        mRequestQueue.add(mStringRequest);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the login screen.
        startActivityFade(AuthLogin.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticker. Without this it would keep re-posting itself after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }
}
