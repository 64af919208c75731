/*
 * Shows and edits the user's payout details: bank account fields plus UPI and wallet ids. onCreate
 * fills the fields from shared preferences, then Volley_Bank fetches the server copy, whose
 * response arrives later and overwrites them. Saving requires the stored password, then validates
 * according to the enablebank and enableupi flags and writes every field to shared preferences.
 * Volley_Bank_Update builds its request from those preferences, so the writes must come first. A
 * "true" status returns to Home, and a network error schedules a retry.
 */
package com.synerix.king.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsBank extends MainActivity {

    boolean fingerprint = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_bank_details);
        viewStub.inflate();
        if (findViewById(R.id.layout_status) != null) {
            findViewById(R.id.layout_status).setVisibility(View.GONE);
        }

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.top_txt2).setText("UPI & Bank Details");

        // The request is asynchronous and its callback runs after onCreate finishes, so the
        // preference values filled below show first and are then replaced by the server's.
        Volley_Bank();

        tv(R.id.trouble).setText(getShared("bankdetails"));
        // Each flag counts as on only when equal to "Y"; it hides or shows a whole section and
        // also picks the validation branch on save.
        if(getShared("enableupi").equals("Y")) findViewById(R.id.upienable).setVisibility(View.VISIBLE);
        else findViewById(R.id.upienable).setVisibility(View.GONE);
        if("Y".equals(getShared("enablebank"))) findViewById(R.id.bankenable).setVisibility(View.VISIBLE);
        else findViewById(R.id.bankenable).setVisibility(View.GONE);
        edt(R.id.acc_number).setText(getShared("acc_number"));
        edt(R.id.acc_holder).setText(getShared("acc_holder"));
        edt(R.id.acc_pin).setText(getShared("acc_pin"));
        edt(R.id.acc_city).setText(getShared("acc_city"));
        edt(R.id.acc_ifsc).setText(getShared("acc_ifsc"));
        // AllCaps upper-cases IFSC input as it is typed, whatever the keyboard sends.
        edt(R.id.acc_ifsc).setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        edt(R.id.acc_phone).setText(getShared("acc_phone"));
        edt(R.id.upi_id).setText(getShared("acc_upiid"));
        edt(R.id.paytm).setText(getShared("acc_paytm"));
        edt(R.id.gpay).setText(getShared("acc_gpay"));
        edt(R.id.phonepe).setText(getShared("acc_phonepe"));

        findViewById(R.id.save).setOnClickListener(v -> {
            // The typed password must match the stored one after both are trimmed; on a mismatch
            // nothing is validated or saved.
            if(!edt(R.id.col1).getText().toString().trim().equals(getShared("password").trim())){
                sendToast("Incorrect Password");
                return;
            }
            boolean isBankEnabled = "Y".equals(getShared("enablebank"));
            boolean isUpiEnabled = "Y".equals(getShared("enableupi"));

            // Bank details count as filled when every bank field meets its minimum length
            boolean bankAllFilled = (
                    edt(R.id.acc_holder).getText().toString().trim().length() >= 5 &&
                            edt(R.id.acc_number).getText().toString().trim().length() >= 9 &&
                            edt(R.id.acc_ifsc).getText().toString().trim().length() >= 11 &&
                            edt(R.id.acc_pin).getText().toString().trim().length() >= 6
            );

            // UPI details count as filled when at least one UPI field is non-blank
            String upiId = edt(R.id.upi_id).getText().toString().trim();
            String paytm = edt(R.id.paytm).getText().toString().trim();
            String gpay = edt(R.id.gpay).getText().toString().trim();
            String phonepe = edt(R.id.phonepe).getText().toString().trim();
            // Example: holder "abcde", a 9-digit number, an 11-character IFSC and a 6-digit pin
            // make bankAllFilled true, while one non-blank field such as paytm is enough for
            // upiAnyFilled. Both tests use trimmed lengths, so spaces alone never count.
            boolean upiAnyFilled = (!upiId.isEmpty() || !paytm.isEmpty() || !gpay.isEmpty() || !phonepe.isEmpty());

            // Both enabled
            if(isBankEnabled && isUpiEnabled) {
                // Accept when either bank or UPI details are filled
                if(!(bankAllFilled || upiAnyFilled)) {
                    // If bank details were partially entered, point at the first invalid field
                    boolean anyBankStarted = (
                            edt(R.id.acc_holder).getText().toString().trim().length() > 0 ||
                                    edt(R.id.acc_number).getText().toString().trim().length() > 0 ||
                                    edt(R.id.acc_ifsc).getText().toString().trim().length() > 0 ||
                                    edt(R.id.acc_pin).getText().toString().trim().length() > 0
                    );
                    // Reached only when neither group is complete; if any bank field has text, the
                    // first bank field below its minimum gets the error, checked in the order
                    // holder, number, IFSC, pin. These checks measure the raw text, not the
                    // trimmed text.
                    if(anyBankStarted) {
                        if(edt(R.id.acc_holder).getText().toString().length() < 5) {
                            edt(R.id.acc_holder).setError("Enter Full Name"); edt(R.id.acc_holder).requestFocus(); return; }
                        if(edt(R.id.acc_number).getText().toString().length() < 9) {
                            edt(R.id.acc_number).setError("Minimum of 9 digit"); edt(R.id.acc_number).requestFocus(); return; }
                        if(edt(R.id.acc_ifsc).getText().toString().length() < 11) {
                            edt(R.id.acc_ifsc).setError("IFSC must be 11 characters"); edt(R.id.acc_ifsc).requestFocus(); return; }
                        if(edt(R.id.acc_pin).getText().toString().length() < 6) {
                            edt(R.id.acc_pin).setError("Pin must be 6 digits"); edt(R.id.acc_pin).requestFocus(); return; }
                    }
                    // Otherwise the error goes on the UPI id field with a toast asking for either
                    // group, and returning here prevents any save.
                    edt(R.id.upi_id).setError("Enter either Bank or UPI details"); edt(R.id.upi_id).requestFocus();
                    sendToast("Enter either Bank details or UPI details");
                    return;
                }
            }

            // Bank Only
            else if(isBankEnabled) {
                // Bank-only mode requires all four bank fields with the same order and minimums
                // and ignores the UPI fields. When neither flag is "Y", no branch runs and the
                // details are saved without validation.
                if(edt(R.id.acc_holder).getText().toString().length() < 5) {
                    edt(R.id.acc_holder).setError("Enter Full Name"); edt(R.id.acc_holder).requestFocus(); return; }
                if(edt(R.id.acc_number).getText().toString().length() < 9) {
                    edt(R.id.acc_number).setError("Minimum of 9 digit"); edt(R.id.acc_number).requestFocus(); return; }
                if(edt(R.id.acc_ifsc).getText().toString().length() < 11) {
                    edt(R.id.acc_ifsc).setError("IFSC must be 11 characters"); edt(R.id.acc_ifsc).requestFocus(); return; }
                if(edt(R.id.acc_pin).getText().toString().length() < 6) {
                    edt(R.id.acc_pin).setError("Pin must be 6 digits"); edt(R.id.acc_pin).requestFocus(); return; }
            }

            // UPI Only
            else if(isUpiEnabled) {
                // UPI-only mode needs just one non-blank id among the four; for example, filling
                // only gpay is accepted.
                if(!upiAnyFilled) {
                    edt(R.id.upi_id).setError("Enter atleast one UPI detail"); edt(R.id.upi_id).requestFocus();
                    sendToast("Enter atleast one UPI detail");
                    return;
                }
            }

            // Save shared prefs and send them to the server
            putShared("acc_number",edt(R.id.acc_number).getText().toString());
            putShared("acc_holder",edt(R.id.acc_holder).getText().toString());
            putShared("acc_city",edt(R.id.acc_city).getText().toString());
            putShared("acc_pin",edt(R.id.acc_pin).getText().toString());
            putShared("acc_ifsc",edt(R.id.acc_ifsc).getText().toString());
            putShared("acc_phone",edt(R.id.acc_phone).getText().toString());
            putShared("acc_upiid",edt(R.id.upi_id).getText().toString());
            putShared("acc_paytm",edt(R.id.paytm).getText().toString());
            putShared("acc_gpay",edt(R.id.gpay).getText().toString());
            putShared("acc_phonepe",edt(R.id.phonepe).getText().toString());
            // Volley_Bank_Update reads every value from shared preferences rather than the views,
            // so the writes above must run before it.
            Volley_Bank_Update();
        });


    }

    void Volley_Bank_Update(){
        // The label stays "Saving..." until a response resets it; after a network error it remains
        // while retryLater schedules another attempt.
        tv(R.id.save).setText("Saving...");
        // Each value goes through Uri.encode so spaces and symbols survive as query values.
        // Parameters a to l carry userID, acc_number, acc_holder, acc_bank, acc_ifsc, acc_paytm,
        // acc_gpay, acc_phonepe, acc_phone, acc_city, acc_pin and acc_upiid.
        String url = getShared("host") + "bankDetailsUpdate.php?a=" + Uri.encode(getShared("userID")) + "&b=" + Uri.encode(getShared("acc_number")) + "&c=" + Uri.encode(getShared("acc_holder")) + "&d=" + Uri.encode(getShared("acc_bank")) + "&e=" + Uri.encode(getShared("acc_ifsc")) + "&f=" + Uri.encode(getShared("acc_paytm")) + "&g=" + Uri.encode(getShared("acc_gpay")) + "&h=" + Uri.encode(getShared("acc_phonepe")) + "&i=" + Uri.encode(getShared("acc_phone")) + "&j=" + Uri.encode(getShared("acc_city")) + "&k=" + Uri.encode(getShared("acc_pin")) + "&l=" + Uri.encode(getShared("acc_upiid"));

        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    tv(R.id.save).setText("Save");
                    JSONObject j = new JSONObject(new JSONTokener(response));
                    // getString throws if status is absent; the catch only logs it, leaving the
                    // user on this screen.
                    if (j.getString("status").equals("true")) {
                        sendToast("Updated Successfully");
                        startActivityFade(Home.class);
                    } else {
                        sendToast(j.getString("status"));
                    }


                } catch (Throwable t) {
                    Log.e("BANK_UPDATE", "LINE " + t.getStackTrace()[0] + " : " + t.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                   // The retry calls this method again, so the URL is rebuilt from whatever the
                   // preferences hold at that time.
                   retryLater(() -> Volley_Bank_Update());
            }
        }) ;
        mRequestQueue.add(mStringRequest);
    }

    void Volley_Bank() {
        String url = getShared("host") + "bankDetails.php?a=" + getShared("userID");

        StringRequest req = new StringRequest(Request.Method.GET, url, response -> {
            try {
                // A body of "[]" means the server holds no record for this user, and every field
                // is cleared, including values just filled from preferences.
                if (response.trim().equals("[]")) {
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
                } else {
                    // optString returns an empty string for a missing key, so an absent server
                    // field blanks its view instead of throwing.
                    JSONObject j = new JSONObject(response);
                    edt(R.id.acc_number).setText(j.optString("acc_number"));
                    edt(R.id.acc_holder).setText(j.optString("acc_holder"));
                    edt(R.id.acc_ifsc).setText(j.optString("acc_ifsc"));
                    edt(R.id.acc_pin).setText(j.optString("acc_pin"));
                    edt(R.id.acc_city).setText(j.optString("acc_city"));
                    edt(R.id.acc_phone).setText(j.optString("acc_phone"));
                    edt(R.id.upi_id).setText(j.optString("acc_upiid"));
                    edt(R.id.paytm).setText(j.optString("acc_paytm"));
                    edt(R.id.gpay).setText(j.optString("acc_gpay"));
                    edt(R.id.phonepe).setText(j.optString("acc_phonepe"));
                }
            } catch (Exception e) {
                Log.e("BANK_ERROR", e.getMessage());
            }
        }, error -> Log.e("BANK_ERROR", error.toString()));
        mRequestQueue.add(req);
    }


    @Override
    public void onBackPressed() {
        // Back leads to Home instead of closing this activity.
        startActivityFade(Home.class);
    }
}
