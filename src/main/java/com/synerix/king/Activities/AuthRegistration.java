/*
 * Collects registration details on a form, checks them when the register button is tapped, and
 * posts them with a device identifier that persists across sessions to the server's register
 * endpoint through OkHttp. The click handler copies the five text fields into instance fields and
 * then starts a thread built in advance, whose body reads those fields when it runs, so checking
 * and assignment must finish before the start. The asynchronous response is parsed on the UI
 * thread. A status of "true" or "old_user" stores the returned account details in shared storage
 * and opens the splash screen, while any other outcome passes a message for the register button to
 * makeDelay.
 */
package com.synerix.king.Activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.synerix.king.R;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthRegistration extends MainActivity {
    /**
     * These are instance fields rather than locals because the click listener fills them and the
     * background thread body reads them into the form, so both need the same values; the empty
     * defaults are replaced on every tap before the thread starts.
     */
    String username="",phoneNumber="",password="",confirmPassword="",referralCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        EditText col1, col2, col3, col4, col5;
        col1 = findViewById(R.id.col1);
        col2 = findViewById(R.id.col2);
        col3 = findViewById(R.id.col3);
        col4 = findViewById(R.id.col4);
        col5 = findViewById(R.id.col5);
        CheckBox check = findViewById(R.id.checkBox);
        // The terms checkbox starts ticked, so the acceptance check further down fails only if the
        // user clears it.
        check.setChecked(true);

        // The thread is created once per activity and started only from the register button, so
        // the request carries whatever the fields hold at that moment.
        Thread t = new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                String uuid = getShared("device_uuid");
                // A device identifier is generated only when none is stored yet, and it is saved
                // at once, so every later registration from this install sends the same value in
                // field "f".
                if (uuid == null || uuid.equals("")) {
                    uuid = UUID.randomUUID().toString();
                    putShared("device_uuid", uuid);
                }
                String url = getShared("host") + "register.php";
                RequestBody formBody = new FormBody.Builder()
                        .add("a", username)
                        .add("b", phoneNumber)
                        .add("c", password)
                        .add("d", referralCode)
                        .add("f", uuid)
                        .build();

                Request request = new Request.Builder().url(url).post(formBody).build();
                // enqueue runs the call on OkHttp's own threads and returns at once, so both
                // callbacks below run off the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        makeDelay(R.id.register, "Time Out", "CREATE ACCOUNT");
                        log("ERROR", e.getMessage());
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String resString;
                            try {
                                // Reading the body can still fail after a successful status code;
                                // that failure is passed to onFailure, so the user sees the same
                                // "Time Out" message as for a network error.
                                resString = response.body().string();
                            } catch (IOException e) {
                                onFailure(call, e);
                                return;
                            }
                            // JSON parsing and every view update happen on the UI thread, because
                            // views may only be changed there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                        String status = jsonObject.get("status").toString();
                                        // A new account ("true") and an existing one ("old_user")
                                        // both count as success and take the same storage path;
                                        // only the greeting below differs.
                                        if (status.equals("true") || status.equals("old_user")) {
                                            tv(R.id.register).setText("Success");
                                            putShared("Username", jsonObject.getString("username"));
                                            putShared("password", jsonObject.getString("password"));
                                            putShared("Number", jsonObject.getString("phone"));
                                            putShared("userID", jsonObject.getString("userid"));
                                            // refcode and ownrefcode are optional in the reply, so
                                            // each is stored only when present and any value
                                            // stored earlier is otherwise left as it was.
                                            if (jsonObject.has("refcode")) {
                                                putShared("refcode", jsonObject.getString("refcode"));
                                            }
                                            if (jsonObject.has("ownrefcode")) {
                                                putShared("ownrefcode", jsonObject.getString("ownrefcode"));
                                            }
                                            // The balance is set to "0" and the logged flag to
                                            // "true" before leaving, so the splash screen sees the
                                            // new session state.
                                            putShared("Balance", "0");
                                            putShared("Logged", "true");
                                            if (status.equals("old_user")) {
                                                sendToast("Old account detected");
                                            } else {
                                                String appname = getShared("appname");
                                                Notify("Hello " + username + ",", "Thank you for signing up with " + appname);
                                            }
                                            startActivityFade(Splash.class);
                                        } else {
                                            // Any other status string is passed as-is as the
                                            // button message, so the server's error text reaches
                                            // the user directly.
                                            makeDelay(R.id.register, jsonObject.get("status").toString(), "CREATE ACCOUNT");
                                        }

                                    } catch (Exception e) {
                                        // Covers a body that is not JSON or that lacks a required
                                        // key such as "username", since getString throws on a
                                        // missing key.
                                        makeDelay(R.id.register, "Server Error", "CREATE ACCOUNT");
                                    }
                                }
                            });
                        } else {
                            response.close();
                            makeDelay(R.id.register, "Server Error", "CREATE ACCOUNT");
                        }
                    }
                });
            }
        };

findViewById(R.id.cnt2).setOnClickListener(v -> startActivityFadeNF(Terms.class));
        findViewById(R.id.cnt4).setOnClickListener(v -> startActivityFadeNF(Privacy.class));
        findViewById(R.id.login).setOnClickListener(v -> startActivityFade(AuthLogin.class));
        findViewById(R.id.register).setOnClickListener(view -> {
            try {
                username = col1.getText().toString();
                phoneNumber = col2.getText().toString();
                password = col3.getText().toString();
                confirmPassword = col4.getText().toString();
                referralCode = col5.getText().toString();




                if (username.isEmpty()) {
                    col1.setError("Please Enter Username");
                    col1.requestFocus();
                    return;
                }
                // Only the character count is tested: "9876543210" passes, while a 9-digit or
                // 11-digit entry stops here.
                if (phoneNumber.length() != 10) {
                    col2.setError("Enter Valid Number");
                    col2.requestFocus();
                    return;
                }

                if (password.length() < 6) {
                    col3.setError("Min Password Length : 6");
                    col3.requestFocus();
                    return;
                }

                // find() succeeds on the first letter anywhere in the password. Together with the
                // digit check below, "abc123" passes, "abcdef" fails at the digit step and
                // "123456" fails here.
                Pattern p = Pattern.compile("([a-zA-Z])");
                Matcher m = p.matcher(password);
                if(!m.find()){
                    col3.setError("Should have atleast one alphabet");
                    col3.requestFocus();
                    return;
                }

                // Pattern for Numbers
                p = Pattern.compile("([0-9])");
                m = p.matcher(password);
                if(!m.find()){
                    col3.setError("Should have atleast one number");
                    col3.requestFocus();
                    return;
                }

                if (!confirmPassword.equals(password)) {
                    col4.setError("Passwords Do Not Match");
                    col4.requestFocus();
                    return;
                }
                // A code shorter than six characters, including an empty field, is replaced with
                // "555555": "ABC12" is sent as "555555", while "ABC123" is sent unchanged.
                if (referralCode.length()<6) {
                    referralCode = "555555";
                }
                if (!check.isChecked()) {
                    makeDelay(R.id.register,"Accept Terms & Conditions","CREATE ACCOUNT");
                    return;
                }

                tv(R.id.register).setText("Please wait...");
                // A Thread can be started only once. On a second tap start throws, and the catch
                // runs the same body directly on the UI thread, where it still only enqueues the
                // asynchronous call.
                try{
                    t.start();
                }catch (Exception e){
                    t.run();
                }
            }catch (Exception e){

            }
        });

    }

    /**
     * Back always goes to the login screen rather than to the previous screen.
     */
    @Override
    public void onBackPressed() {
        startActivityFade(AuthLogin.class);
    }

}
