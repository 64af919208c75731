/*
 * Lets a signed-in user add money to a wallet balance in three ways: an offline deposit that
 * uploads a UPI transaction reference (UTR) with a payment screenshot, a web QR page shown in a
 * bottom sheet, and a UPI app intent whose result triggers a balance update request. onCreate
 * picks the receiving UPI ID with the smallest recorded sum and wires the amount field, whose
 * edits run calculateCharges; that method keeps user_entered and credit_amt current for the submit
 * paths. onResume refreshes company settings and then shows or hides the UPI, QR, timing and
 * payment controls from stored values. Gallery picks, camera captures and the UPI chooser all
 * return through onActivityResult, told apart by request code.
 */
package com.synerix.king.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.synerix.king.Chat.Activities.ChatActivity;
import com.synerix.king.R;
import com.synerix.king.Utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsAdd extends MainActivity {
    List<String> upi_names = new ArrayList<>();
    List<String> upi_packages = new ArrayList<>();
    /**
     * upi_ids and upi_sums are parallel lists built from the stored UPIIDs JSON array, so index i
     * in each belongs to the same entry.
     */
    List<String> upi_ids = new ArrayList<>();
    /**
     * Holds the entries of the semicolon-separated upiID value, with active_upi_sums parallel to
     * it; an active ID that is absent from upi_ids is given a sum of 0.
     */
    List<String> active_upi_ids = new ArrayList<>();
    /**
     * The active ID with the smallest sum, where ties keep the earliest; it is shown, copied, used
     * as payee in the UPI link and sent to addPoints.php, and it stays null if the parsing in
     * onCreate fails before it is set.
     */
    String Selected_UPIID;
    List<Integer> upi_sums = new ArrayList<>();
    List<Integer> active_upi_sums = new ArrayList<>();
    /**
     * Last whole amount parsed from the amount field by calculateCharges, or 0 when the field text
     * is not an integer.
     */
    int user_entered;
    /**
     * Amount left after the service charge is deducted; the offline deposit and AddPoint send this
     * value, not user_entered.
     */
    double credit_amt;
    /**
     * Raw response text from the UPI app, appended unchanged as query text to the addPoints.php
     * URL in AddPoint.
     */
    String reference;

    /**
     * These codes separate gallery and camera results in onActivityResult from the UPI chooser,
     * which uses request code 0.
     */
    private static final int PICK_IMAGE = 1001;
    private static final int CAMERA_IMAGE = 1002;

    /**
     * screenshotUri is null until an image is picked or captured and is reset to null after a
     * successful offline submission; cameraUri is set before the camera starts and is copied into
     * screenshotUri only on RESULT_OK.
     */
    private Uri screenshotUri;
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout is set first and the add-points screen is inflated into its stub, so
        // every later findViewById can reach views from both layouts.
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_add_points);
        viewStub.inflate();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);

        // layout_status may be absent from the inflated layout, so it is hidden only when found.
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        findViewById(R.id.nav3).setBackgroundColor(getResources().getColor(R.color.red_50));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.top_txt2).setText("Add Money");
        findViewById(R.id.uploadScreenshot).setOnClickListener(v -> {

            // Index 0 here opens the camera and any other choice opens the gallery, matching the
            // which check below.
            String[] options = {"Camera", "Gallery"};

            new AlertDialog.Builder(this)
                    .setTitle("Select Screenshot")
                    .setItems(options, (dialog, which) -> {

                        if (which == 0) {

                            openCamera();

                        } else {

                            // A gallery pick of any image type comes back to onActivityResult
                            // under PICK_IMAGE.
                            Intent intent =
                                    new Intent(Intent.ACTION_PICK);

                            intent.setType("image/*");

                            startActivityForResult(intent, PICK_IMAGE);
                        }

                    })
                    .show();
        });
        // Example: UPIIDs [{upiid:A,sum:500},{upiid:B,sum:200}] with upiID "B;C" gives active IDs
        // [B,C] with sums [200,0], so C is selected because 0 is below 200.
        JsonParser parser;
        try {
            parser = new JsonParser();
            // Any exception here (missing key, bad JSON, a missing upiid or sum field) is
            // swallowed and ends the block, leaving the lists partly filled and Selected_UPIID
            // possibly null.
            JsonArray upiIDs = parser.parse(getShared("UPIIDs")).getAsJsonArray();
            for (int i = 0; i < upiIDs.size(); i++) {
                JsonObject upiObj = upiIDs.get(i).getAsJsonObject();
                upi_ids.add(upiObj.get("upiid").getAsString());
                upi_sums.add(upiObj.get("sum").getAsInt());
            }
            String[] active_upis = getShared("upiID").split(";");
            for (int i = 0; i < active_upis.length; i++) {
                active_upi_ids.add(active_upis[i]);
                if (upi_ids.contains(active_upis[i])) {
                    active_upi_sums.add(upi_sums.get(upi_ids.indexOf(active_upis[i])));
                } else {
                    active_upi_sums.add(0);
                }
            }
            // Seeding with the first active entry and replacing only on a strictly smaller sum
            // means equal sums keep the earlier ID.
            Selected_UPIID = active_upi_ids.get(0);
            int min_amt = active_upi_sums.get(0);
            for (int i = 0; i < active_upi_ids.size(); i++) {
                if (active_upi_sums.get(i) < min_amt) {
                    min_amt = active_upi_sums.get(i);
                    Selected_UPIID = active_upi_ids.get(i);
                }
            }
        } catch (Exception e) {
        }
        EditText amt = findViewById(R.id.amt);
        // Recalculating on every edit keeps the pay button labels and the charge message in step
        // with the field.
        amt.addTextChangedListener(new TextWatcher() {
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
        // The watcher is attached before this, so prefilling from the "amt" extra also runs
        // calculateCharges.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                amt.setText(extras.getString("amt"));
            }
        } catch (Exception e) {
        }
        // calculateCharges runs again so user_entered matches the field at click time; empty or
        // non-integer text leaves user_entered at 0, which fails the minimum check for any
        // positive minimum.
        findViewById(R.id.pay).setOnClickListener(v -> {
            try {
                calculateCharges();
                if (user_entered < getSharedInt("minAddAmount")) {
                    amt.setError("Minimum Add : " + getShared("minAddAmount"));
                    amt.requestFocus();
                } else {
                    savePaymentRequest();
                }
            } catch (Exception e) {
            }
        });
        // The QR path checks both bounds; an amount equal to minAddAmount or to qrmaxadd passes.
        findViewById(R.id.payqr).setOnClickListener(v -> {
            try {
                calculateCharges();
                if (user_entered < getSharedInt("minAddAmount")) {
                    amt.setError("Minimum Deposit : " + getShared("minAddAmount"));
                    amt.requestFocus();
                } else if (user_entered > getSharedInt("qrmaxadd")) {
                    amt.setError("Maximum QR Pay : " + getShared("qrmaxadd"));
                    amt.requestFocus();
                } else {
                    payusingQR();
                }
            } catch (Exception e) {
            }
        });
        // Outside the deposit window the offline pay button is greyed and its listener is replaced
        // with a toast showing the window; this must come after the listener above to override it,
        // and the QR button is left active.
        if (!inbetween_time(getShared("deposit_start"), getShared("deposit_end"), genDate("HH:mm:ss"))) {
            findViewById(R.id.pay).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Gray)));
            findViewById(R.id.pay).setOnClickListener(v -> sendToast("Deposit Time : " + cmp2(getShared("deposit_start")) + " - " + cmp2(getShared("deposit_end"))));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Every section below runs inside the callback given to Volley_Company, and each trims its
        // stored value and treats null as empty.
        Volley_Company(false, () -> {

            /* HELP TEXT */
            String txt = getShared("addpointonline");
            // Null and blank text both hide the help view; any other text is rendered as HTML in
            // bold.
            txt = txt != null ? txt.trim() : "";

            if (!txt.isEmpty()) {
                tv(R.id.trouble).setText(HtmlCompat.fromHtml(txt, HtmlCompat.FROM_HTML_MODE_LEGACY));
                tv(R.id.trouble).setTypeface(Typeface.DEFAULT_BOLD);
                tv(R.id.trouble).setVisibility(View.VISIBLE);
            } else {
                tv(R.id.trouble).setVisibility(View.GONE);
            }


            /* DEPOSIT TIMINGS */
            String start = getShared("deposit_start");
            String end = getShared("deposit_end");

            start = start != null ? start.trim() : "";
            end = end != null ? end.trim() : "";

            // Timings are shown only when both the start and end values are present, each
            // formatted through cmp2.
            if (!start.isEmpty() && !end.isEmpty()) {

                tv(R.id.timings).setText(
                        HtmlCompat.fromHtml(
                                "Deposit Time : <b>" +
                                        cmp2(start) +
                                        "</b> - <b>" +
                                        cmp2(end) +
                                        "</b>",
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                );

                tv(R.id.timings).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.timings).setVisibility(View.GONE);
            }


            /* UPI MODULE */
            String upi = Selected_UPIID != null ? Selected_UPIID.trim() : "";

            if (!upi.isEmpty()) {

                tv(R.id.upiText).setText("UPI: " + upi);
                tv(R.id.upiText).setVisibility(View.VISIBLE);

                findViewById(R.id.copyUpi).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.upiText).setVisibility(View.GONE);
                findViewById(R.id.copyUpi).setVisibility(View.GONE);
            }

            // The listener is set even when the copy button is hidden, so it is ready once a later
            // refresh makes it visible.
            findViewById(R.id.copyUpi).setOnClickListener(v -> {

                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("UPI", upi);
                clipboard.setPrimaryClip(clip);

                sendToast("UPI Copied");
            });


            /* MIN AMOUNT */
            String minAmt = getShared("minAddAmount");
            minAmt = minAmt != null ? minAmt.trim() : "";

            if (!minAmt.isEmpty()) {

                tv(R.id.minAmt).setText("Minimum Add Amt ₹" + minAmt);
                tv(R.id.minAmt).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.minAmt).setVisibility(View.GONE);
            }


            /* QR */
            String qr = getShared("comp_qr");
            qr = qr != null ? qr.trim() : "";

            if (!qr.isEmpty()) {

                // A bare file name is resolved under the domain's /admin/upimages/ folder, so
                // "qr1.png" becomes domain + "/admin/upimages/qr1.png"; values starting with http,
                // including https, are used as they are.
                if (!qr.startsWith("http"))
                    qr = getShared("domain") + "/admin/upimages/" + qr;

                findViewById(R.id.qrImage).setVisibility(View.VISIBLE);

                // If the image fails to load, Picasso shows the ic_copy drawable in its place.
                Picasso.get()
                        .load(qr)
                        .error(R.drawable.ic_copy)
                        .into((ImageView) findViewById(R.id.qrImage));

            } else {

                findViewById(R.id.qrImage).setVisibility(View.GONE);
            }


            /* OR TEXT */
            if (!upi.isEmpty() && !qr.isEmpty())
                tv(R.id.ORTEXT).setVisibility(View.VISIBLE);
            else
                tv(R.id.ORTEXT).setVisibility(View.GONE);


            /* PAYMENT SECTION */

            if (upi.isEmpty() && qr.isEmpty()) {

                // With neither a UPI ID nor a QR image to pay to, the offline pay button, UTR
                // field and screenshot controls are hidden; the QR pay button is not changed here.
                findViewById(R.id.pay).setVisibility(View.GONE);
                findViewById(R.id.utr).setVisibility(View.GONE);
                findViewById(R.id.uploadScreenshot).setVisibility(View.GONE);
                findViewById(R.id.paymentScreenshot).setVisibility(View.GONE);

            } else {

                findViewById(R.id.pay).setVisibility(View.VISIBLE);
                findViewById(R.id.utr).setVisibility(View.VISIBLE);
                findViewById(R.id.uploadScreenshot).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentScreenshot).setVisibility(View.VISIBLE);
            }


            /* CONTACT US */
            tv(R.id.send).setText(
                    HtmlCompat.fromHtml(
                            "Any Issues? <font color='#ff1100'><b>Contact us</b></font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            );

            tv(R.id.send).setVisibility(View.VISIBLE);

            // Opens the chat screen with conversation_id 0 and the stored user and device IDs.
            findViewById(R.id.send).setOnClickListener(v -> {

                        Intent intent = new Intent(
                                PointsAdd.this ,
                                ChatActivity.class
                        );

                        intent.putExtra("conversation_id" , 0);
                        intent.putExtra("user_id" , getShared("userID"));
                        intent.putExtra("device_uuid" , getShared("device_uuid"));

                        startActivity(intent);
                    }

            );
        });
    }

    void payusingUPI(int index) {
        try {
            Uri uri = Uri.parse("upi://pay").buildUpon()
                    .appendQueryParameter("pa", Selected_UPIID)
                    .appendQueryParameter("pn", getResources().getString(R.string.app_name))
                    .appendQueryParameter("tn", getShared("Username"))
                    .appendQueryParameter("am", edt(R.id.amt).getText().toString())
                    .appendQueryParameter("mc", "5045")
                    .appendQueryParameter("tr", genDate("yyyyMMdd_hhmmss"))
                    .appendQueryParameter("cu", "INR")
                    .build();
            Intent upiPayIntent = new Intent(Intent.ACTION_VIEW, uri);
            // When a UPI app package is known, the intent is pinned to it and the package is
            // stored as upiapp, which AddPoint later sends as parameter b.
            if (upi_packages.size() > 0) {
                putShared("upiapp", upi_packages.get(0));
                upiPayIntent.setPackage(upi_packages.get(0));
            }
            Intent chooser = Intent.createChooser(upiPayIntent, "pay with");

            // resolveActivity returns null when no activity can handle the chooser, in which case
            // a failure toast is shown instead of launching.
            if (null != chooser.resolveActivity(getPackageManager())) {
                startActivityForResult(chooser, 0);
            } else {
                sendToast("Open App Failed");
            }
        } catch (Exception t) {
            // Any failure while building or launching is reported by toasting its message.
            sendToast(t.getMessage());
        }
    }

    /**
     * Reads the amount field as an integer; empty, decimal or non-numeric text throws and falls
     * into the catch, which resets every derived value.
     */
    void calculateCharges() {
        try {
            user_entered = Integer.parseInt(edt(R.id.amt).getText().toString());

            double charge = 0;
            String charges = "% Service Charge)";

            // The charge applies only below 1000; at 1000 or more charge stays 0, so credit_amt
            // equals the entered amount and no charge line is shown.
            if (user_entered < 1000) {
                charge = getSharedDouble("deposit_service");
                charges = "% Charge for <1000)";
            }

            // Example: deposit_service 5 and 500 entered give credit_amt 500 - 25 = 475.0, shown
            // as "You will add ₹475.0 (5.0% Charge for <1000)".
            credit_amt = user_entered - (user_entered * charge / 100.0);

            // Both buttons show the entered amount, not credit_amt.
            tv(R.id.pay).setText(
                    Html.fromHtml("Pay (OFFLINE) ₹" + user_entered)
            );

            tv(R.id.payqr).setText(
                    Html.fromHtml("Scan & Pay (ONLINE) ₹" + user_entered)
            );

            // Offline Bonus
            double bonus = user_entered * getSharedDouble("offline_bonus") / 100.0;

            StringBuilder msg = new StringBuilder();

            if (charge > 0) {
                msg.append("You will add ₹")
                        .append(credit_amt)
                        .append(" (")
                        .append(charge)
                        .append(charges);
            }

            if (bonus > 0) {

                // When both a charge line and a bonus line exist they are separated by a newline.
                if (msg.length() > 0)
                    msg.append("\n");

                msg.append("Offline Bonus ₹")
                        .append(String.format("%.0f", bonus))
                        .append(" (")
                        .append(getShared("offline_bonus"))
                        .append("%)");
            }

            // The cutoff view is shown only when at least one line was built.
            if (msg.length() > 0) {

                tv(R.id.cutoff).setVisibility(View.VISIBLE);
                tv(R.id.cutoff).setText(msg.toString());

            } else {

                tv(R.id.cutoff).setVisibility(View.GONE);
            }

        } catch (Exception e) {

            // Resetting to 0 makes later pay clicks fail the minimum check instead of using a
            // stale amount.
            user_entered = 0;
            credit_amt = 0;
            tv(R.id.pay).setText("Pay");
            tv(R.id.payqr).setText("Scan & Pay");
            tv(R.id.cutoff).setText("");
            tv(R.id.cutoff).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery and camera results are handled first and return early, so only request code 0
        // reaches the UPI result handling.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE &&
                resultCode == RESULT_OK &&
                data != null) {

            // The picked image URI is stored for upload and shown as a preview.
            screenshotUri = data.getData(); ((ImageView) findViewById(R.id.paymentScreenshot)).setImageURI(screenshotUri);
            return;
        }

        // The camera was given EXTRA_OUTPUT, so no URI comes back in data; the one prepared in
        // openCamera is used instead.
        if (requestCode == CAMERA_IMAGE && resultCode == RESULT_OK) {
            screenshotUri = cameraUri;
            ((ImageView) findViewById(R.id.paymentScreenshot)).setImageURI(screenshotUri);
            return;
        }

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    // A null data intent or a missing status throws a NullPointerException that
                    // the catch turns into the declined toast.
                    reference = data.getStringExtra("response");
                    // The reference is appended to a URL only so Uri can parse its query;
                    // lowercasing makes the key match regardless of case, so a response like
                    // "txnId=X&Status=SUCCESS" yields status "success", while reference itself
                    // keeps its original case.
                    String url = (getShared("host") + "addPoints.php?a=1&" + reference).toLowerCase();
                    String status = Uri.parse(url).getQueryParameter("status");
                    if (status.equalsIgnoreCase("SUCCESS")) {
                        sendToast("Transaction Successfull, Updating Your Balance...");
                        // AddPoint only enqueues an asynchronous request, so this thread ends
                        // almost at once.
                        Thread t = new Thread(new AddPoint());
                        t.start();
                    } else {
                        sendToast("Transaction Failed On Callback, Contact Admin if amount debited");
                    }
                } catch (Exception e) {
                    log(e.getMessage());
                    sendToast("Transaction Declined By Application");
                }
            } else if (resultCode == RESULT_CANCELED) {
                sendToast("Payment Terminated");
            }
        }
    }

    public void payusingQR() {
        // The sheet is given its layout and shown before the WebView is looked up in it.
        bottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bottomSheetDialog.setContentView(R.layout.dialog_qrcode);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.show();
        WebView qrpage = bottomSheetDialog.findViewById(R.id.qrpage);
        qrpage.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = qrpage.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);

        // Exposes saveQR to page scripts under the name AndroidApp, which the DownloadQR function
        // injected below calls.
        qrpage.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");

        qrpage.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // When the page exceeds its database quota, the quota is raised to 5 * 1024 * 1024
                // = 5,242,880 bytes.
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }
        });
        qrpage.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with these UPI app schemes are handed to Android through ACTION_VIEW
                // instead of loading in the WebView; with no app to handle them startActivity
                // throws, which shows the not-installed toast.
                if (url.startsWith("upi://") || url.startsWith("tez://") || url.startsWith("phonepe://") || url.startsWith("paytmmp://") || url.startsWith("gpay://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        sendToast("UPI App not installed");
                    }
                    return true;
                } else if (url.contains("addPoints.php")) {
                    bottomSheetDialog.dismiss();
                    startActivityFade(Splash.class);
                    return true;
                } else return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, defines window.DownloadQR, which pads the #qrcode canvas
                // with 10px of white on every side (a 200x200 code becomes 220x220) and passes the
                // PNG data URL to AndroidApp.saveQR.
                view.evaluateJavascript(
                        "(function(){" +
                                "window.DownloadQR = function(){" +
                                "  var qrCanvas = document.querySelector('#qrcode canvas');" +
                                "  if(!qrCanvas){ alert('QR not generated yet'); return; }" +
                                "  var padding=10; var out=document.createElement('canvas');" +
                                "  var ctx=out.getContext('2d');" +
                                "  out.width=qrCanvas.width+padding*2; out.height=qrCanvas.height+padding*2;" +
                                "  ctx.fillStyle='#ffffff'; ctx.fillRect(0,0,out.width,out.height);" +
                                "  ctx.drawImage(qrCanvas,padding,padding);" +
                                "  var dataUrl=out.toDataURL('image/png');" +
                                "  if(window.AndroidApp){ AndroidApp.saveQR(dataUrl); }" +
                                "};" +
                                "})();", null);
                // Applies the same exit rule when a page whose URL contains addPoints.php finishes
                // loading.
                if (url.contains("addPoints.php")) {
                    bottomSheetDialog.dismiss();
                    startActivityFade(Splash.class);
                }
            }
        });

        // Sends userID as a, Username as b, the entered amount (not credit_amt) as c and Number as
        // d to the configured QR page.
        qrpage.loadUrl(getShared("qrpage") + "?a=" + getShared("userID") + "&b=" + getShared("Username") + "&c=" + user_entered + "&d=" + getShared("Number"));
        tv((TextView) bottomSheetDialog.findViewById(R.id.cntnt)).setText(Html.fromHtml(getShared("qrhelptext")));
    }

    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) { mContext = c; }

        @JavascriptInterface
        public void saveQR(String dataUrl) {
            try {
                // Decodes everything after the first comma, so "data:image/png;base64,XXXX" gives
                // the PNG bytes; with no comma, indexOf returns -1 and the whole string is
                // decoded.
                byte[] fileData = Base64.decode(dataUrl.substring(dataUrl.indexOf(",") + 1), Base64.DEFAULT);
                String fileName = "payment-qr_" + System.currentTimeMillis() + ".png";
                OutputStream fos;
                // On Android Q and later the file is inserted through MediaStore Downloads with a
                // relative path; on earlier versions it is written directly into the public
                // Downloads folder and the media scanner is asked to index it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, "image/png");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    fos = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, fileName);
                    fos = new FileOutputStream(file);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }
                fos.write(fileData); fos.flush(); fos.close();
                // JavaScript interface methods run off the UI thread, so both toasts are posted to
                // it.
                runOnUiThread(() -> sendToast("QR Code Downloads mai save ho gaya"));
            } catch (Exception e) {
                runOnUiThread(() -> sendToast("QR Save Failed"));
            }
        }
    }

    /**
     * Reports a UPI app payment to addPoints.php with userID as a, upiapp as b, credit_amt as c,
     * Number as d and Selected_UPIID as e, followed by the app's raw response query text.
     */
    public class AddPoint implements Runnable {
        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            String url = getShared("host") + "addPoints.php?" + "a=" + getShared("userID") + "&b=" + getShared("upiapp") + "&c=" + credit_amt + "&d=" + getShared("Number") + "&e=" + Selected_UPIID + "&" + reference;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) { Log.e("ERROR", e.getMessage()); }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-success HTTP status is ignored without any feedback.
                    if (response.isSuccessful()) {
                        // The body is read on OkHttp's thread before switching, because views may
                        // be touched only on the UI thread.
                        final String resString = response.body().string();
                        PointsAdd.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONTokener tokener = new JSONTokener(resString);
                                    JSONObject jsonObject = new JSONObject(tokener);
                                    // The status is compared as text, so both a JSON boolean true
                                    // and the string "true" count as success; on success the
                                    // returned balance is stored and the passbook screen opens,
                                    // otherwise the status value is toasted.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        Notify("Recharge done Successfully", credit_amt + " Money added successfully to your wallet.");
                                        putShared("success_head", "Recharge Success !");
                                        putShared("success_subhead", "You have successfully made a payment");
                                        putShared("Balance", jsonObject.get("balance").toString());
                                        startActivityFade(HistoryPassbook.class);
                                    } else sendToast(jsonObject.get("status").toString());
                                } catch (Exception e) { Log.e("ERROR", e.getMessage()); }
                            }
                        });
                    }
                }
            });
        }
    }

    void openCamera() {

        // Without camera permission this requests it under code 5001 and returns;
        // onRequestPermissionsResult calls openCamera again once it is granted.
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{android.Manifest.permission.CAMERA},
                    5001
            );

            return;
        }

        try {

            // The photo goes to a timestamped file in the app-specific external files folder, so
            // no storage permission is needed for it.
            File imageFile = new File(
                    getExternalFilesDir(null),
                    "payment_" + System.currentTimeMillis() + ".jpg"
            );

            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws otherwise, and the catch toasts the message.
            cameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    imageFile
            );

            Intent cameraIntent =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // EXTRA_OUTPUT makes the camera write the full image to cameraUri instead of returning
            // a thumbnail in data.
            cameraIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    cameraUri
            );

            startActivityForResult(
                    cameraIntent,
                    CAMERA_IMAGE
            );

        } catch (Exception e) {
            sendToast(e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);

        // Only the camera request code is handled; when it is granted, openCamera runs again and
        // now passes its permission check.
        if (requestCode == 5001) {

            if (grantResults.length > 0 &&
                    grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {

                openCamera();

            } else {

                sendToast("Camera Permission Denied");
            }
        }
    }

    void savePaymentRequest() {

        try {

            // Checks run in order and each failure marks the UTR field and returns before any
            // upload: at least 12 characters, digits only, a valid day-number block, then the
            // current year digit.
            String utr =
                    edt(R.id.utr).getText().toString().trim();

            /* =========================
               UTR VALIDATION
            ========================== */

            if (utr.length() < 12) {

                edt(R.id.utr).setError(
                        "Enter Valid UTR"
                );

                edt(R.id.utr).requestFocus();
                return;
            }

            // Requiring digits only also ensures the parseInt calls below cannot fail.
            if (!utr.matches("\\d+")) {

                edt(R.id.utr).setError(
                        "Enter Valid UTR"
                );

                edt(R.id.utr).requestFocus();
                return;
            }

            /* =========================
               BANK UTR PATTERN CHECK
            ========================== */

            int julianDay =
                    Integer.parseInt(
                            utr.substring(1, 4)
                    );

            if ((julianDay < 1 || julianDay > 366)
                    &&
                    (julianDay < 400 || julianDay > 999)) {

                edt(R.id.utr).setError(
                        "Invalid UTR"
                );

                edt(R.id.utr).requestFocus();
                return;
            }

            // Example: "512345678901" has day block 123, which passes, and year digit 5, so it
            // passes only in a year whose last digit is 5.
            int yearDigit =
                    Integer.parseInt(
                            utr.substring(0, 1)
                    );

            int currentYearDigit =
                    Calendar.getInstance()
                            .get(Calendar.YEAR) % 10;

            if (yearDigit != currentYearDigit) {

                edt(R.id.utr).setError(
                        "Invalid UTR"
                );

                edt(R.id.utr).requestFocus();
                return;
            }

            /* =========================
               IMAGE CHECK
            ========================== */

            if (screenshotUri == null) {

                sendToast(
                        "Upload Screenshot"
                );

                return;
            }

            // FileUtils.getPath turns the content URI into a file path so OkHttp can read the
            // image from disk while sending.
            File tempFile =
                    new File(
                            FileUtils.getPath(
                                    this,
                                    screenshotUri
                            )
                    );

            RequestBody fileBody =
                    RequestBody.create(
                            tempFile,
                            MediaType.parse("image/*")
                    );

            // The amount field carries credit_amt in double form, so an entered 500 with a 5%
            // charge is sent as "475.0".
            MultipartBody requestBody =

                    new MultipartBody.Builder()

                            .setType(
                                    MultipartBody.FORM
                            )

                            .addFormDataPart(
                                    "userid",
                                    getShared(
                                            "userID"
                                    )
                            )

                            .addFormDataPart(
                                    "amount",
                                    String.valueOf(
                                            credit_amt
                                    )
                            )

                            .addFormDataPart(
                                    "number",
                                    getShared(
                                            "Number"
                                    )
                            )

                            .addFormDataPart(
                                    "utr",
                                    utr
                            )

                            .addFormDataPart(
                                    "screenshot",
                                    tempFile.getName(),
                                    fileBody
                            )

                            .build();

            // The multipart form is posted to the host's offlineDeposit.php.
            Request request =

                    new Request.Builder()

                            .url(
                                    getShared("host")
                                            +
                                            "offlineDeposit.php"
                            )

                            .post(requestBody)

                            .build();

            OkHttpClient client =
                    new OkHttpClient();

            client.newCall(request)

                    .enqueue(

                            new Callback() {

                                @Override
                                public void onFailure(
                                        Call call,
                                        IOException e
                                ) {

                                    // OkHttp callbacks run off the UI thread, so the toast is
                                    // posted to it.
                                    runOnUiThread(() ->
                                            sendToast(
                                                    "Server Error"
                                            )
                                    );
                                }

                                @Override
                                public void onResponse(
                                        Call call,
                                        Response response
                                ) throws IOException {

                                    // The body is read on the callback thread before the UI work
                                    // is posted.
                                    String res =
                                            response.body()
                                                    .string();

                                    runOnUiThread(() -> {

                                        try {

                                            JSONObject obj =

                                                    new JSONObject(
                                                            res
                                                    );

                                            // On success the amount field is cleared, which
                                            // through the watcher also resets the charge values,
                                            // and the UTR, stored screenshot and preview are
                                            // reset.
                                            if (
                                                    obj.getString("status")
                                                            .equalsIgnoreCase("true")
                                            ) {

                                                sendToast(
                                                        "Payment Request Submitted"
                                                );

                                                edt(R.id.amt)
                                                        .setText("");

                                                edt(R.id.utr)
                                                        .setText("");

                                                screenshotUri =
                                                        null;

                                                ((ImageView)
                                                        findViewById(
                                                                R.id.paymentScreenshot
                                                        ))
                                                        .setImageResource(
                                                                R.drawable.ic_launcher
                                                        );

                                            } else {

                                                // The server's message is shown when present,
                                                // otherwise "Failed".
                                                sendToast(
                                                        obj.optString(
                                                                "message",
                                                                "Failed"
                                                        )
                                                );
                                            }

                                        } catch (Exception e1) {

                                            // A reply that is not valid JSON, or has no status
                                            // field, is reported by toasting the exception
                                            // message.
                                            sendToast(
                                                    e1.getMessage()
                                            );
                                        }

                                    });
                                }

                            }
                    );

        } catch (Exception e) {

            sendToast(
                    e.getMessage()
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always opens Home with the fade transition; super is not called, so the default
        // back handling does not run.
        startActivityFade(Home.class);
    }

}
