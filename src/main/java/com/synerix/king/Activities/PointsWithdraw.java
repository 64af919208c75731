/*
 * Shows the withdraw screen: the user types an amount, a processing fee is added as they type, and
 * the request is sent once several balance and limit checks pass. The onCreate method builds the
 * drawer layout, wires the amount watcher, the chat link and the pay button, and starts loading
 * the user's payment accounts into shared storage. The onResume method fills the timing, limit and
 * help labels. On pay, handleWithdraw checks the total_withdraw value that calculateCharges keeps
 * current, then sendWithdrawRequest reads those stored account values to build the request text.
 */
package com.synerix.king.Activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;

import com.android.volley.toolbox.StringRequest;
import com.synerix.king.Chat.Activities.ChatActivity;
import com.synerix.king.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsWithdraw extends MainActivity {
    /**
     * calculateCharges recomputes both on every edit of col2. If the text stops parsing, they
     * are reset to 0, so the minimum check refuses the request.
     */
    double total_withdraw, service_fee;
    List<String> payment_modes = new ArrayList<>();
    List<Double> payment_charges = new ArrayList<>();
    List<String> payment_types = new ArrayList<>();
    /**
     * Raw text of col2, captured at the moment pay is pressed; it goes into the request as the net
     * amount, while total_withdraw (fee included) goes as b.
     */
    String user_entered_amt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer shell is set first and the withdraw layout inflated into its stub, so lookups
        // of col2, pay and the other inner views only work after inflate().
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_withdrawpoints);
        viewStub.inflate();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        tv(R.id.top_txt2).setText("Withdraw Money");
        EditText col2 = findViewById(R.id.col2);
        // Each change to the amount recomputes the fee and total, so handleWithdraw always reads
        // values that match the current text rather than computing them itself.
        col2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                calculateCharges();
            }
        });
        // Opens chat with conversation_id 0 and the stored user and device ids, for users who need
        // help with a withdrawal.
        findViewById(R.id.send).setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversation_id", 0);
            intent.putExtra("user_id", getShared("userID"));
            intent.putExtra("device_uuid", getShared("device_uuid"));
            startActivity(intent);
        });
        findViewById(R.id.pay).setOnClickListener(view -> {
            handleWithdraw(col2);
        });
        // Outside the stored withdraw window the pay button is greyed, and its listener is
        // replaced by one that only shows the window, so handleWithdraw cannot be reached.
        boolean time = inbetween_time(getShared("withdraw_start"), getShared("withdraw_end"), genDate("HH:mm:ss"));
        if (!time) {
            findViewById(R.id.pay).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Gray)));
            // This must come after the pay listener above, since setOnClickListener replaces it;
            // reversing the order would let requests go through outside the window.
            findViewById(R.id.pay).setOnClickListener(v -> sendToast("Withdraw Time : " + cmp2(getShared("withdraw_start")) + " - " + cmp2(getShared("withdraw_end"))));
        }
        // Loads the saved payment accounts into shared storage, where sendWithdrawRequest reads
        // them when building the request.
        Volley_Bank();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below runs as the callback given to Volley_Company, so the labels read shared
        // values only when that callback is invoked.
        Volley_Company(false, () -> {
            setHtmlText(R.id.trouble, getShared("withdrawpoint"));
            String start = trim(getShared("withdraw_start"));
            String end = trim(getShared("withdraw_end"));
            // The timing line needs both ends; if either stored value is null or blank the line is
            // hidden.
            if (!start.isEmpty() && !end.isEmpty()) {
                tv(R.id.timings).setText(HtmlCompat.fromHtml("Withdraw Time : <b>" + cmp2(start) + "</b> - <b>" + cmp2(end) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                tv(R.id.timings).setVisibility(View.VISIBLE);
            } else {
                tv(R.id.timings).setVisibility(View.GONE);
            }
            String used = getShared("User_Withdraw_Req");
            String max = getShared("withdraw_limit");
            // Shows usage as used / max, for example "2 / 5"; if either stored value is null the
            // line is hidden.
            if (used != null && max != null) {
                tv(R.id.limit).setText(HtmlCompat.fromHtml("Used Daily Withdraw Requests : <b>" + used + " / " + max + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                tv(R.id.limit).setVisibility(View.VISIBLE);
            } else {
                tv(R.id.limit).setVisibility(View.GONE);
            }
            tv(R.id.send).setText(HtmlCompat.fromHtml("Any Issues? <font color='#ff1100'><b>Contact us</b></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        });
    }

    /**
     * Maps null to "", so callers can test for emptiness without a separate null check.
     */
    String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Blank or null text hides the view rather than showing an empty label.
     */
    void setHtmlText(int id, String text) {
        String s = trim(text);
        if (!s.isEmpty()) {
            tv(id).setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY));
            tv(id).setVisibility(View.VISIBLE);
        } else {
            tv(id).setVisibility(View.GONE);
        }
    }


    /**
     * The checks run in order: daily request count, then balance, then the amount left in the
     * wallet, then the minimum. The first one that fails puts its message on col2 and stops, so
     * only one error shows at a time.
     */
    void handleWithdraw(EditText col2) {
        try {
            user_entered_amt = col2.getText().toString();
            if (getSharedInt("User_Withdraw_Req") >= getSharedInt("withdraw_limit")) {
                col2.setError("Daily Request Limit Reached");
                return;
            }
            // The comparison uses total_withdraw, which includes the fee, so an amount that fits
            // the balance can still fail once the fee is added.
            if (total_withdraw > getSharedInt("Balance")) {
                col2.setError("Available : " + getShared("Balance"));
                return;
            }
            // Example: balance 1000, minstay 100, total 512.5 gives 487.5 left, which is at least
            // 100, so the check passes; a total of 950 leaves 50 and is refused.
            if (getSharedInt("Balance") - total_withdraw < getSharedInt("minstay")) {
                col2.setError("You should leave " + getShared("minstay") + " in wallet");
                return;
            }
            if (total_withdraw < getSharedInt("withdrawl")) {
                col2.setError("Min Withdraw : " + getShared("withdrawl"));
                return;
            }
            sendToast("Processing Request...");
            sendWithdrawRequest();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Builds an HTML text of every stored payment method and sends it with the user id and total
     * through OkHttp. On a "true" status it returns to Home.
     */
    void sendWithdrawRequest() {
        OkHttpClient client = new OkHttpClient();
        String payment_details = "";
        // Each section is added only when its trimmed value is non-empty; for example, only a UPI
        // id and a bank account number give "----UPI----<br>id<br>----BANK ACCOUNT----<br>Acc No :
        // number".
        if (!getShared("acc_upiid").trim().isEmpty())
            payment_details += "----UPI----<br>" + getShared("acc_upiid");
        if (!getShared("acc_paytm").trim().isEmpty())
            payment_details += "<br>----PAYTM----<br>" + getShared("acc_paytm");
        if (!getShared("acc_gpay").trim().isEmpty())
            payment_details += "<br>----GPAY----<br>" + getShared("acc_gpay");
        if (!getShared("acc_phonepe").trim().isEmpty())
            payment_details += "<br>----PHONEPE----<br>" + getShared("acc_phonepe");
        if (!getShared("acc_number").trim().isEmpty())
            payment_details += "<br>----BANK ACCOUNT----<br>Acc No : " + getShared("acc_number");
        if (!getShared("acc_holder").trim().isEmpty())
            payment_details += "<br>Acc Name : " + getShared("acc_holder");
        if (!getShared("acc_ifsc").trim().isEmpty())
            payment_details += "<br>IFSC : " + getShared("acc_ifsc");
        if (!getShared("acc_pin").trim().isEmpty())
            payment_details += "<br>Pin : " + getShared("acc_pin");
        if (!getShared("acc_phone").trim().isEmpty())
            payment_details += "<br>Phone : " + getShared("acc_phone");
        // query values are encoded so that '&', '+' or '=' in account details cannot break the parameters
        HttpUrl url = HttpUrl.get(getShared("host") + "withdrawPoints.php").newBuilder()
                .addQueryParameter("a", getShared("userID"))
                .addQueryParameter("b", String.valueOf(total_withdraw))
                .addQueryParameter("c", payment_details + ",<br><br><font color='red'>Net Withdraw : " + user_entered_amt + "</font>")
                .build();
        Request request = new Request.Builder().url(url).build();
        // The call runs asynchronously; on a network failure the message is only logged and the
        // user sees nothing beyond the earlier "Processing Request..." toast.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ERROR", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Responses with a non-2xx status are dropped without any message to the user.
                if (response.isSuccessful()) {
                    // OkHttp delivers callbacks on a background thread: the body is read here, and
                    // toasts and navigation are posted to the UI thread.
                    String body = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(new JSONTokener(body));
                            // The status is compared as the string "true"; any other status text
                            // is shown to the user as a toast.
                            if (json.get("status").equals("true")) {
                                sendToast("Request Taken Successfully");
                                startActivityFade(Home.class);
                            } else {
                                sendToast(json.get("status").toString());
                            }
                        } catch (Exception e) {
                            Log.e("ERROR", e.toString());
                        }
                    });
                }
            }
        });
    }


    /**
     * Parses col2 as an int and computes fee = amt × upi_service / 100. Example: 500 at 2.5 gives
     * a fee of 12.5 and a total of 512.5; the button shows ₹500 and the fee line "+ Processing Fee
     * ₹12.5 (2.5%)". Empty, decimal or oversized text throws, which resets the labels and sets
     * service_fee and total_withdraw to 0.
     */
    void calculateCharges() {
        try {
            int amt = Integer.parseInt(edt(R.id.col2).getText().toString());
            double charge = getSharedDouble("upi_service");
            service_fee = amt * charge / 100.0;
            total_withdraw = amt + service_fee;
            tv(R.id.pay).setText(Html.fromHtml("Withdraw ₹" + amt));
            // The fee line is shown only when the stored rate is positive; with a rate of 0 the
            // total equals the amount and the line is hidden.
            if (charge > 0) {
                tv(R.id.cutoff).setVisibility(View.VISIBLE);
                tv(R.id.cutoff).setText("+ Processing Fee ₹" + service_fee + " (" + charge + "%)");
            } else {
                tv(R.id.cutoff).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // On unparsable input the labels are reset, but the cutoff view keeps its current
            // visibility and only its text is cleared.
            service_fee = total_withdraw = 0;
            tv(R.id.pay).setText("Withdraw");
            tv(R.id.cutoff).setText("");
        }
    }

    /**
     * Fetches the user's saved payment accounts and copies them into shared storage; on a network
     * error it schedules itself again through retryLater.
     */
    void Volley_Bank() {
        String url =
                getShared("host") + "bankDetails.php?a=" + getShared("userID");

        StringRequest req = new StringRequest(
                com.android.volley.Request.Method.GET,
                url,
                response -> {
                    try {
                        // if backend returns []
                        if (response.trim().equals("[]")) {

                            // clear shared prefs
                            putShared("acc_number", "");
                            putShared("acc_holder", "");
                            putShared("acc_ifsc", "");
                            putShared("acc_pin", "");
                            putShared("acc_city", "");
                            putShared("acc_phone", "");
                            putShared("acc_upiid", "");
                            putShared("acc_paytm", "");
                            putShared("acc_gpay", "");
                            putShared("acc_phonepe", "");


                            // clear UI fields
                            edt(R.id.acc_number).setText("");
                            edt(R.id.acc_holder).setText("");
                            edt(R.id.acc_ifsc).setText("");
                            edt(R.id.acc_pin).setText("");
                            edt(R.id.acc_city).setText("");
                            edt(R.id.acc_phone).setText("");
                            edt(R.id.upi_id).setText("");
                            edt(R.id.paytm).setText("");
                            edt(R.id.gpay).setText("");
                            edt(R.id.phonepe).setText("");

                            return;
                        }

                        // parse normally when data exists
                        JSONObject j = new JSONObject(new JSONTokener(response));

                        putShared("acc_number", j.optString("acc_number"));
                        putShared("acc_holder", j.optString("acc_holder"));
                        putShared("acc_ifsc", j.optString("acc_ifsc"));
                        putShared("acc_upiid", j.optString("acc_upiid"));
                        putShared("acc_paytm", j.optString("acc_paytm"));
                        putShared("acc_gpay", j.optString("acc_gpay"));
                        putShared("acc_phonepe", j.optString("acc_phonepe"));
                    } catch (Exception e) {
                        Log.e("BANK_ERROR", e.getMessage());
                    }
                },
                error -> {
                    retryLater(() -> Volley_Bank()); // retry later on error
                }
        );

        // The request only goes out once it is added to the shared Volley queue; the response
        // handler runs afterwards.
        mRequestQueue.add(req);
    }


    @Override
    public void onBackPressed() {
        // Back always opens Home rather than returning to whatever screen came before.
        startActivityFade(Home.class);
    }
}
