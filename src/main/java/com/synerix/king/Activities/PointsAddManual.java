/*
 * Lets the user file an offline recharge request. A spinner offers three payment options whose
 * labels include values from shared preferences, and an amount field and a ten-digit mobile field
 * supply the rest. The pay button copies the inputs into the three fields, validates them, and
 * only then calls Volley_AddPoints_Request, which builds its GET URL from those fields. A "true"
 * status moves to the passbook screen; any other status text is shown as a toast.
 */
package com.synerix.king.Activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsAddManual extends MainActivity {
    /**
     * Set by the pay button just before the request is queued; Volley_AddPoints_Request reads
     * these fields, not the views, so they must be filled first.
     */
    String paymentMethod = "", amount = "", mobileNumber = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_add_points_manual);
        viewStub.inflate();
        if (findViewById(R.id.layout_status) != null) {
            findViewById(R.id.layout_status).setVisibility(View.GONE);
        }

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);

        tv(R.id.top_txt2).setText("Recharge Offline");
        ((ImageView)findViewById(R.id.nav_ic3)).setColorFilter(getResources().getColor(R.color.colorAccent));
        ((TextView)findViewById(R.id.nav_txt3)).setTextColor(getResources().getColor(R.color.colorAccent));

        // The help text stored under addpointoffline is HTML, so it is rendered through
        // Html.fromHtml.
        tv(R.id.trouble).setText(Html.fromHtml(getShared("addpointoffline")));

        Spinner spinner = findViewById(R.id.category);
        List<String> spinnerArray =  new ArrayList<>();
        // Each label has the form "Name (value)"; the pay handler keeps only the text before the
        // first space, so the name part must stay one word.
        spinnerArray.add("Paytm ("+getShared("comp_paytm")+")");
        spinnerArray.add("GPay ("+getShared("comp_googlePe")+")");
        spinnerArray.add("PhonePe ("+getShared("comp_phonePe")+")");
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        EditText col2=findViewById(R.id.col2);
        EditText col3=findViewById(R.id.col3);
        col2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Mirrors the typed amount onto the pay button, e.g. typing 500 shows "Request
                    // ₹500".
                    tv(R.id.pay).setText(Html.fromHtml("Request ₹" + s));
                } catch(Exception e){
                    tv(R.id.pay).setText(Html.fromHtml("Request"));
                }
            }
        });

        findViewById(R.id.send).setOnClickListener(v->{
            // Opens a WhatsApp chat with the number stored under comp_whatsapp, prefixed with 91,
            // with "Hi" as the first message.
            gotoUrl("https://wa.me/91"+getShared("comp_whatsapp")+"?text=Hi");
        });
        findViewById(R.id.pay).setOnClickListener(v->{
            try {
                paymentMethod = spinner.getSelectedItem().toString();
                // Cuts the label at its first space, e.g. "GPay (x)" becomes "GPay", which is sent
                // as parameter b.
                paymentMethod = paymentMethod.substring(0, paymentMethod.indexOf(" "));
                amount = col2.getText().toString();
                mobileNumber = col3.getText().toString();

                // The minimum defaults to 100, so an amount of 50 fails here. A blank or
                // non-numeric amount makes parseInt throw, and the catch below only logs it, so
                // the user sees no message.
                if (Integer.parseInt(amount) < Integer.parseInt(getShared("minAddAmount", "100"))) {
                    col2.setError("Minimum Deposit : " + getShared("minAddAmount"));
                    col2.requestFocus();
                    return;
                }

                // Only the length is checked, so any ten characters pass.
                if (mobileNumber.length() != 10) {
                    col3.setError("Please Enter Valid Number");
                    col3.requestFocus();
                    return;
                }
                sendToast("Processing Request...");
                Volley_AddPoints_Request();
            }catch(Exception e){
                Log.e("ERROR",e.toString());
            }
        });
    }

    void Volley_AddPoints_Request(){
        // Parameters a to d carry the user id, payment name, amount and mobile number, in that
        // order.
        String url = getShared("host") + "addPointsM.php?a=" + getShared("userID") + "&b=" + paymentMethod + "&c=" + amount + "&d=" + mobileNumber;
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject=new JSONObject(new JSONTokener(response));
                    // Success is the status string "true"; any other status is treated as a
                    // message for the user.
                    if (jsonObject.get("status").toString().equals("true")) {
                        sendToast("Your Request Taken Successfully");
                        startActivityFade(HistoryPassbook.class);
                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.get("status").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) ;

        // The queue is inherited from MainActivity, and Volley delivers the callback on the main
        // thread, so it can update the UI directly.
        mRequestQueue.add(mStringRequest);
    }


    @Override
    public void onBackPressed() {
        // Back leads to the PointsAdd screen instead of closing this activity.
        startActivityFade(PointsAdd.class);
    }
}
