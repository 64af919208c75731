/*
 * Lets the user build and submit bids in two modes and manages the user's already-placed bids for
 * the current game. onCreate inflates the screen, wires the views and starts a one-second
 * main-thread tick. Each tick recomputes the selection with getdata, refreshes the balance and the
 * delete button, and leaves for PlayGame once the countdown reports "ended". In Cross mode two
 * character strings are paired into numbers, previewed in the pv cells and sent as one PlaceBids
 * request. In Harup mode each of twenty amount fields becomes its own Harup request. Volley_MYBIDS
 * lists earlier bids with checkboxes that feed to_delete, which the delete dialogs then send to
 * Volley_DELETEBID.
 */
package com.synerix.king.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PlayOther extends MainActivity {
    /**
     * Current mode. getdata tests only for "Cross" and treats any other value as Harup; onCreate
     * switches it to "Harup" through select_game before the first tick runs.
     */
    String gameType = "Cross";
    RadioButton radioButton;
    RadioButton[] r = new RadioButton[2];
    /**
     * e[0] and e[1] hold the two Cross strings and e[2] the amount per number; e[0] is also the
     * anchor view for every snackbar on this screen.
     */
    EditText[] e = new EditText[3];
    /**
     * Harup amount fields; hae[i] is position i and hbe[i] is position i + 10 in the string
     * getdata joins, which crct, get_subtype and get_number decode.
     */
    EditText[] hae = new EditText[10];
    EditText[] hbe = new EditText[10];
    CheckBox ck;
    TextView crosshelp;
    private RadioGroup radioGroup;
    /**
     * Preview cells for Cross pairs, 20 inflated rows of 5. Ten distinct characters on each side
     * give 10 × 10 = 100 pairs, which fills the array exactly.
     */
    TextView[] pv = new TextView[100];
    /**
     * Number of bids in the last list response; it sizes chks.
     */
    int count;
    CheckBox[] chks;
    /**
     * Ids of the bids ticked for deletion; delete_checker shows the delete-all button only while
     * this list is not empty.
     */
    List<String> to_delete = new ArrayList<>();
    /**
     * Created on the main thread in the field initialiser, so posted runnables touch views on the
     * UI thread; onDestroy clears it.
     */
    Handler handler = new Handler();

    /**
     * Builds the screen, then registers the handlers for mode selection, bulk selection, deletion
     * and the two play buttons, and finally requests the bid list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The game layout goes into the drawer layout's stub, and inflating it must come first so
        // the findViewById calls below can reach its ids.
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_other);
        viewStub.inflate();

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(Gravity.START));

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        tv(R.id.top_txt2).setText("Play Game");
        NotifyUser(R.id.bell1, R.id.bell2);
        setToolbarBalance(R.id.bal);
        tv(R.id.gamename).setText(getShared("gamename"));

        ck = findViewById(R.id.checkBox);
        crosshelp = findViewById(R.id.help);
        tv(R.id.cnt1).setText("Type");
        // The tick reposts itself before doing any work, so the one-second cycle keeps going until
        // onDestroy removes it. getdata's return value is dropped here; it is called for its side
        // effects of updating the previews and the total.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);
                getdata();
                setToolbarBalance(R.id.bal);
                delete_checker();
                // Only checked while the window has focus, so an open dialog holds off the move to
                // PlayGame. A countdown string with fewer than three ';' fields throws, and the
                // catch swallows it so the tick survives.
                if (hasWindowFocus()) {
                    try {
                        if (getCountdown(MainActivity.getShared("PlayStartTime"), MainActivity.getShared("PlayEndTime")).split(";")[2].contains("ended")) {
                            startActivityFade(PlayGame.class);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }, 1);
        radioGroup = findViewById(R.id.groupradio);
        r[0] = findViewById(R.id.radia_id1);
        r[1] = findViewById(R.id.radia_id2);
        // Harup is the starting mode whatever gameType was initialised to.
        select_game("Harup");
        e[0] = findViewById(R.id.bx1);
        e[1] = findViewById(R.id.bx2);
        e[2] = findViewById(R.id.bx33);

        hae[0] = findViewById(R.id.ha0);
        hae[1] = findViewById(R.id.ha1);
        hae[2] = findViewById(R.id.ha2);
        hae[3] = findViewById(R.id.ha3);
        hae[4] = findViewById(R.id.ha4);
        hae[5] = findViewById(R.id.ha5);
        hae[6] = findViewById(R.id.ha6);
        hae[7] = findViewById(R.id.ha7);
        hae[8] = findViewById(R.id.ha8);
        hae[9] = findViewById(R.id.ha9);

        hbe[0] = findViewById(R.id.hb0);
        hbe[1] = findViewById(R.id.hb1);
        hbe[2] = findViewById(R.id.hb2);
        hbe[3] = findViewById(R.id.hb3);
        hbe[4] = findViewById(R.id.hb4);
        hbe[5] = findViewById(R.id.hb5);
        hbe[6] = findViewById(R.id.hb6);
        hbe[7] = findViewById(R.id.hb7);
        hbe[8] = findViewById(R.id.hb8);
        hbe[9] = findViewById(R.id.hb9);

        int j = 0;
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        LayoutInflater Previewinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Crosscontainer = findViewById(R.id.cross);
        // j runs from 0 to 99 across the 20 rows, matching pv's length; makeinvi depends on every
        // slot being filled here.
        for (int i = 0; i < 20; i++) {
            View childview = Previewinflater.inflate(R.layout.include_jodi_preview, null);
            pv[j++] = childview.findViewById(R.id.pv0);
            ((TextView) childview.findViewById(R.id.pv0)).setTypeface(typeface);
            pv[j++] = childview.findViewById(R.id.pv1);
            ((TextView) childview.findViewById(R.id.pv1)).setTypeface(typeface);
            pv[j++] = childview.findViewById(R.id.pv2);
            ((TextView) childview.findViewById(R.id.pv2)).setTypeface(typeface);
            pv[j++] = childview.findViewById(R.id.pv3);
            ((TextView) childview.findViewById(R.id.pv3)).setTypeface(typeface);
            pv[j++] = childview.findViewById(R.id.pv4);
            ((TextView) childview.findViewById(R.id.pv4)).setTypeface(typeface);
            Crosscontainer.addView(childview);
        }

        // The button's label is passed as the mode, so only labels equal to "Harup" or "Cross"
        // switch the visible views.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            radioButton = group.findViewById(checkedId);
            if (radioGroup.getCheckedRadioButtonId() == -1) {
                Toast.makeText(getApplicationContext(), "No answer has been selected", Toast.LENGTH_SHORT).show();
            } else {
                select_game("" + radioButton.getText().toString());
            }
        });

        findViewById(R.id.delete_all).setOnClickListener(v -> {
            try {
                delete_all_bid();
            } catch (Exception e) {
                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Select-all works by index: chks[k] must line up with obj1 entry k. Ids are added without
        // duplicates, and unchecking removes every listed id.
        findViewById(R.id.chk).setOnClickListener(v -> {
            try {
                if (chk(R.id.chk).isChecked()) {
                    for (int k = 0; k < obj1.size(); k++) {
                        if (!to_delete.contains(obj1.get(k))) to_delete.add(obj1.get(k));
                        chks[k].setChecked(true);
                    }
                } else {
                    for (int k = 0; k < obj1.size(); k++) {
                        to_delete.remove(obj1.get(k));
                        chks[k].setChecked(false);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Cross submit. The checks run in this order: amount entered, amount at least
        // minBidAmount, at least one pair, and balance covering the total. Non-numeric input makes
        // parseInt throw, and the catch only logs it.
        findViewById(R.id.play1).setOnClickListener(v -> {
            String Amounts = "";
            try {
                String segments = getdata();
                // getdata returns pairs ending in ';', e.g. "12;21;". Splitting gives ["12","21"],
                // and with an amount of 10 the loop builds Numbers "12 21 " and Amounts "10 10 ",
                // whose trailing spaces the substrings drop.
                String[] splits = segments.split(";");
                if (e[2].getText().toString().isEmpty()) {
                    sendSnackBarS("Amount is not entered", e[0]);
                    return;
                }
                if (Integer.parseInt(e[2].getText().toString()) < Integer.parseInt(getShared("minBidAmount", "1"))) {
                    sendSnackBarS("Minimum Bid Amount : " + getShared("minBidAmount", "1"), e[0]);
                    return;
                }
                if (segments.isEmpty()) {
                    sendSnackBarS("No numbere are selected", e[0]);
                    return;
                }
                // The total was written to this view by the getdata call at the top of this
                // handler: the amount times the number of pairs.
                int Total = Integer.parseInt(tv(R.id.total).getText().toString());
                if (Integer.parseInt(getShared("Balance", "0")) < Total) {
                    show_dialog_insuff();
                    return;
                }
                String Numbers = "";
                for (int i = 0; i < splits.length; i++) {
                    if (!splits[i].isEmpty()) {
                        Numbers += splits[i] + " ";
                        Amounts += Integer.parseInt(e[2].getText().toString()) + " ";
                        sendToast("Placing Bids...");
                    }
                }
                // The button stays hidden while the request is pending; PlaceBids shows it again
                // on failure or on a non-true status.
                findViewById(R.id.play1).setVisibility(View.GONE);
                Thread t = new Thread(new PlaceBids(Numbers.substring(0, Numbers.length() - 1), Amounts.substring(0, Amounts.length() - 1)));
                t.start();
            } catch (Exception e) {
                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Harup submit. getdata returns 20 fields, each followed by ';'. String.split drops only
        // trailing empty strings, so index i still equals the field position, e.g. only hb2 = 5
        // gives splits[12] = "5".
        findViewById(R.id.play2).setOnClickListener(v -> {
            try {
                String segments = getdata();
                String[] splits = segments.split(";");
                int total = 0;
                // Every filled field must reach haruplimit; crct names the offending field, e.g. i
                // = 12 is reported as "B 2".
                for (int i = 0; i < splits.length; i++) {
                    if (!splits[i].isEmpty()) {
                        int am = Integer.parseInt(splits[i]);
                        if (am < Integer.parseInt(getShared("haruplimit", "1"))) {
                            sendSnackBarS("Minimum Bid Amount Should be " + getShared("haruplimit", "1") + " at " + crct("" + i), e[0]);
                            return;
                        }
                    }
                }
                for (String split : splits) {
                    if (!split.isEmpty()) {
                        int amount = Integer.parseInt(split);
                        if (amount >= 0) {
                            total += amount;
                        }
                    }
                }
                // A total below 1 means no field holds a positive amount.
                if (total < 1) {
                    sendSnackBarS("Please Enter Values", e[0]);
                    return;
                }
                if (Integer.parseInt(getShared("Balance", "0")) < total) {
                    show_dialog_insuff();
                    return;
                }
                findViewById(R.id.play2).setVisibility(View.GONE);
                // Each filled field gets its own thread and request, and each one carries the same
                // overall total. The activity then moves to PlayChoice without waiting for any of
                // the responses.
                for (int i = 0; i < splits.length; i++) {
                    if (!splits[i].isEmpty()) {
                        int amount = Integer.parseInt(splits[i]);
                        if (amount >= 0) {
                            Thread t = new Thread(new Harup("" + i, Integer.parseInt(splits[i]), total));
                            t.start();
                        }
                    }
                }
                startActivityFade(PlayChoice.class);
            } catch (Exception e) {
                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });
        Volley_MYBIDS();
    }

    /**
     * Fetches the user's bids for this game and adds one row per bid. The error listener schedules
     * the same request again through retryLater.
     */
    void Volley_MYBIDS() {
        String url = getShared("host") + "findBids2.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=jodi&d=";
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The placeholder text is set first and hidden only when a row is added, so an
                    // empty or unparseable response leaves "No Games Played" showing.
                    tv(R.id.loading).setText("No Games Played");
                    String resString = response;
                    // The body is a list whose last element ends with a comma. Cutting at the last
                    // comma and adding "]" closes the array, e.g. "[{..},{..}," becomes
                    // "[{..},{..}]". With no comma, lastIndexOf gives -1, substring throws and the
                    // outer catch logs it.
                    resString = resString.substring(0, resString.lastIndexOf(","));
                    resString = resString + "]";
                    final JsonElement root = new JsonParser().parse(resString);
                    final JsonArray jsonArray = root.getAsJsonArray();
                    count = jsonArray.size();
                    chks = new CheckBox[count];
                    for (int i = 0; i < count; i++) {
                        final JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        // toString on a JSON string element includes its quotes, so dropping the
                        // first and last character yields the raw value, e.g. "\"42\"" becomes 42.
                        obj1.add(jsonObject.get("id").toString().substring(1, jsonObject.get("id").toString().length() - 1));
                        obj2.add(jsonObject.get("number").toString().substring(1, jsonObject.get("number").toString().length() - 1));
                        obj3.add(jsonObject.get("amount").toString().substring(1, jsonObject.get("amount").toString().length() - 1));
                        obj4.add(jsonObject.get("type").toString().substring(1, jsonObject.get("type").toString().length() - 1));
                        obj5.add(jsonObject.get("subtype").toString().substring(1, jsonObject.get("subtype").toString().length() - 1));
                    }
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
                    Typeface typeface1 = Typeface.createFromAsset(getAssets(), "font.ttf");
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout container = findViewById(R.id.ntcontainer);
                    try {
                        final View childViews[] = new View[count];
                        for (int i = 0; i < count; i++) {
                            final int finalI = i;
                            childViews[i] = inflater.inflate(R.layout.mybids, null);

                            TextView cnt1 = childViews[i].findViewById(R.id.cnt1);
                            cnt1.setTypeface(typeface);
                            TextView cnt2 = childViews[i].findViewById(R.id.cnt2);
                            cnt2.setTypeface(typeface);
                            TextView cnt3 = childViews[i].findViewById(R.id.cnt3);
                            cnt3.setTypeface(typeface);

                            cnt1.setText(Html.fromHtml(obj4.get(i) + " (" + obj5.get(i) + ")"));

                            cnt2.setText(Html.fromHtml("" + obj2.get(i)));
                            cnt3.setText(Html.fromHtml("" + obj3.get(i)));

                            // Each row's checkbox adds or removes its bid id in to_delete, and
                            // tapping l3 asks to delete that single bid.
                            chks[finalI] = childViews[i].findViewById(R.id.chk);
                            chks[finalI].setOnClickListener(view -> {
                                try {
                                    if (chks[finalI].isChecked()) {
                                        to_delete.add("" + obj1.get(finalI));
                                    } else {
                                        to_delete.remove("" + obj1.get(finalI));
                                    }
                                } catch (Exception e) {
                                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                                }
                            });
                            childViews[i].findViewById(R.id.l3).setOnClickListener(view -> {
                                try {
                                    deletebid(obj1.get(finalI));
                                } catch (Exception e) {
                                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                                }
                            });
                            container.addView(childViews[i]);
                            tv(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                } catch (Exception e) {
                    log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                retryLater(() -> Volley_MYBIDS());
            }
        });
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Turns a Harup field index into a label: 0–9 give "A i" and 10–19 give "B i-10", e.g. "13"
     * becomes "B 3". A non-numeric input throws NumberFormatException.
     */
    String crct(String i) {
        if (Integer.parseInt(i) < 10) {
            i = "A " + i;
        } else if (Integer.parseInt(i) >= 10) {
            i = "B " + (Integer.parseInt(i) - 10);
        }
        return i;
    }

    /**
     * Indices below 10 belong to the hae row ("Andar") and the rest to hbe ("Bahar").
     */
    String get_subtype(String i) {
        if (Integer.parseInt(i) < 10) {
            i = "Andar";
        } else if (Integer.parseInt(i) >= 10) {
            i = "Bahar";
        }
        return i;
    }

    /**
     * Indices of 10 or more lose 10 and gain a leading "0", e.g. "13" becomes "03". Lower indices
     * are returned unchanged, e.g. "3" stays "3".
     */
    String get_number(String i) {
        if (Integer.parseInt(i) >= 10) {
            i = "0" + (Integer.parseInt(i) - 10);
        }
        return i;
    }

    /**
     * On confirm, the ticked ids are joined with spaces and the trailing space is cut off. This
     * needs to_delete to be non-empty, since substring(0, -1) would throw; delete_checker ensures
     * it by hiding the button whenever the list is empty.
     */
    void delete_all_bid() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Delete Selected Bids")
                .setMessage("Do you want to delete all selected bids, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String delete = "";
                        for (int x = 0; x < to_delete.size(); x++) {
                            delete += to_delete.get(x) + " ";
                        }
                        sendToast("Deleting...");
                        Volley_DELETEBID(delete.substring(0, delete.length() - 1));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }

    /**
     * Confirms before sending the single id to Volley_DELETEBID.
     */
    void deletebid(String ids) {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Delete Bid")
                .setMessage("Do you want to delete this bid, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Volley_DELETEBID(ids);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Shown when the stored Balance is below the bid total; the positive button opens PointsAdd.
     */
    void show_dialog_insuff() {
        new MaterialAlertDialogBuilder(this, R.style.CurvedAlertDialog)
                .setTitle("Insufficient Points")
                .setMessage("You donot have enough points to place a bid.")
                .setCancelable(true)
                .setPositiveButton("Buy Points", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityFade(PointsAdd.class);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Runs on every tick, so the button follows to_delete within about a second.
     */
    void delete_checker() {
        if (to_delete.size() > 0) {
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first occurrence of each character in its original order, e.g. "1213" becomes
     * "123".
     */
    String removeDuplicates(String str) {
        StringBuilder op = new StringBuilder();
        LinkedHashSet<Character> lhs = new LinkedHashSet<>();
        for (int i = 0; i < str.length(); i++) {
            lhs.add(str.charAt(i));
        }
        for (Character ch : lhs) {
            op.append(ch);
        }
        return op.toString();
    }

    /**
     * Removes every pair made of two equal digits, used when the checkbox is ticked, e.g.
     * "11;12;21;22;" becomes "12;21;".
     */
    String replc(String str) {
        return str.replace("00;", "").replace("11;", "").replace("22;", "").replace("33;", "")
                .replace("44;", "").replace("55;", "").replace("66;", "").replace("77;", "")
                .replace("88;", "").replace("99;", "");
    }

    /**
     * Assumes all 100 pv slots were filled in onCreate.
     */
    void makeinvi() {
        for (int j = 0; j < 100; j++) {
            pv[j].setVisibility(View.GONE);
        }
    }

    /**
     * Hides every cell, then shows the first i; an index past 100 ends the loop through the
     * ignored exception.
     */
    void makevisible(int i) {
        try {
            makeinvi();

            for (int j = 0; j < i; j++) {
                pv[j].setVisibility(View.VISIBLE);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads the current mode's inputs, updates the total view and returns the selection with each
     * entry followed by ';'. Any exception is logged and "" is returned.
     */
    String getdata() {
        try {
            if (gameType.equals("Cross")) {
                String Andar = e[0].getText().toString();
                String Bahar = e[1].getText().toString();

                // An empty first string clears the previews and yields "", which play1 reports as
                // no numbers selected.
                if (Andar.isEmpty()) {
                    makeinvi();
                    return "";
                } else Andar = removeDuplicates(Andar);

                // An empty second string reuses the first, so "12" alone crosses as "12 x 12" and
                // gives "11;12;21;22;".
                if (Bahar.isEmpty()) Bahar = Andar;
                Bahar = removeDuplicates(Bahar);
                crosshelp.setText(Html.fromHtml("Crossing : " + Andar + " x " + Bahar));
                StringBuilder Nums = new StringBuilder();

                for (int i = 0; i < Andar.length(); i++) {
                    for (int j = 0; j < Bahar.length(); j++) {
                        Nums.append(Andar.charAt(i)).append(Bahar.charAt(j)).append(";");
                    }
                }
                String Numbers = Nums.toString();
                if (ck.isChecked()) {
                    Numbers = replc(Numbers);
                }

                if (!Numbers.isEmpty()) {
                    String[] splits = Numbers.split(";");
                    makevisible(splits.length);
                    for (int j = 0; j < splits.length; j++) {
                        pv[j].setVisibility(View.VISIBLE);
                        pv[j].setText(splits[j]);
                    }
                    // The total is the amount times the number of pairs, e.g. 2 pairs at 10 gives
                    // 20. An empty or non-numeric amount throws here, after the previews are
                    // filled, so "" is returned.
                    String Amt = e[2].getText().toString();
                    int Total = (Integer.parseInt(Amt)) * splits.length;
                    tv(R.id.total).setText("" + Total);
                } else {
                    makeinvi();
                }

                return Numbers;
            } else {
                // Harup
                StringBuilder builder = new StringBuilder();
                int total = 0;
                for (int i = 0; i < 10; i++) {
                    builder.append(hae[i].getText().toString()).append(";");
                    if (!hae[i].getText().toString().isEmpty()) {
                        total += Integer.parseInt(hae[i].getText().toString());
                    }
                }
                for (int i = 0; i < 10; i++) {
                    builder.append(hbe[i].getText().toString()).append(";");
                    if (!hbe[i].getText().toString().isEmpty()) {
                        total += Integer.parseInt(hbe[i].getText().toString());
                    }
                }
                tv(R.id.total).setText("" + total);
                return builder.toString();
            }
        } catch (Exception e) {
            Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
        }
        return "";
    }

    /**
     * Expects times whose characters 0–1 are hours and 3–4 are minutes, e.g. "09:30" becomes 930,
     * and compares them with the current HHmm. It finishes the activity outside [start, end) only
     * when start ≤ end; a range that wraps past midnight never finishes it.
     */
    public void cmp1(String start, String end) {
        @SuppressLint("SimpleDateFormat") String time = new SimpleDateFormat("HHmm").format(new Date());
        int dbstarttime = (Integer.parseInt(start.substring(0, 2) + start.substring(3, 5)));
        int dbendtime = (Integer.parseInt(end.substring(0, 2) + end.substring(3, 5)));
        int curtime = (Integer.parseInt(time));

        if (dbstarttime <= dbendtime) {
            if (curtime < dbstarttime || curtime >= dbendtime) {
                finish();
            }
        }
    }

    /**
     * Swaps which play button and input panel are visible. An unmatched id still changes gameType
     * but leaves the views as they were.
     */
    void select_game(String id) {
        gameType = id;
        if (gameType.equals("Harup")) {
            findViewById(R.id.play1).setVisibility(View.GONE);
            findViewById(R.id.play2).setVisibility(View.VISIBLE);
            findViewById(R.id.cross).setVisibility(View.GONE);
            findViewById(R.id.harup).setVisibility(View.VISIBLE);
        } else if (gameType.equals("Cross")) {
            findViewById(R.id.play1).setVisibility(View.VISIBLE);
            findViewById(R.id.play2).setVisibility(View.GONE);
            findViewById(R.id.cross).setVisibility(View.VISIBLE);
            findViewById(R.id.harup).setVisibility(View.GONE);
        }
    }

    /**
     * Clears the two Cross strings and the amount.
     */
    void removeall() {
        for (int i = 0; i < 3; i++) {
            e[i].setText("");
        }
    }

    /**
     * Back always goes to PlayChoice instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        startActivityFade(PlayChoice.class);
    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks stops the self-reposting tick once the activity is gone.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends every Cross pair in one request: numbers and amounts as space-separated lists. The
     * thread only enqueues the call, and OkHttp's callbacks run off the UI thread, so view changes
     * go through runOnUiThread.
     */
    public class PlaceBids implements Runnable {
        private String number;
        private String amount;

        public PlaceBids(String number, String amount) {
            this.number = number;
            this.amount = amount;
        }

        public void run() {
            OkHttpClient client = new OkHttpClient();
            // The same amount list is sent as f, g and h.
            String url = getShared("host") + "makeBidNew.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=jodi&d=cross&e=" + number + "&f=" + amount + "&g=" + amount + "&h=" + amount;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        findViewById(R.id.play1).setVisibility(View.VISIBLE);
                        sendToast("Server Error");
                    });
                }

                @Override
                public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                    // The body is read on the callback thread before posting to the UI. A non-2xx
                    // code is routed into onFailure so the play button comes back.
                    if (response.isSuccessful()) {
                        String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // On a "true" status the balance the server returns replaces
                                    // the stored one; any other status text is shown to the user
                                    // as a toast.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        Notify("Bids Placed Successfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Successfully");
                                        putShared("Balance", jsonObject.get("balance").toString());
                                        startActivityFade(PlayChoice.class);
                                    } else {
                                        findViewById(R.id.play1).setVisibility(View.VISIBLE);
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Exception ex) {
                                    Log.e("ERROR6", String.valueOf(ex.getMessage()));
                                }
                            }
                        });
                    } else onFailure(call, new IOException("HTTP " + response.code()));
                }
            });
        }
    }

    /**
     * Places one Harup field as its own request. The field index becomes d through get_subtype and
     * e through get_number, while h carries the total of the whole submission.
     */
    public class Harup implements Runnable {
        private String number;
        private int amount;
        private int Total;

        public Harup(String number, int amount, int Total) {
            this.number = number;
            this.amount = amount;
            this.Total = Total;
        }

        public void run() {
            OkHttpClient client = new OkHttpClient();
            String url = getShared("host") + "makeBid.php?a=" + getShared("userID") + "&b=" + getShared("gameid") + "&c=harup&d=" + get_subtype(number) + "&e=" + get_number(number) + "&f=" + amount + "&g=" + amount + "&h=" + Total;
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        findViewById(R.id.play2).setVisibility(View.VISIBLE);
                        sendToast("Server Error");
                    });
                }

                @Override
                public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        // The stored balance is lowered locally by this field's
                                        // amount only, so after two successful fields of 5 and 7
                                        // it has dropped by 12 in total.
                                        MainActivity.putShared("Balance", "" + (MainActivity.getSharedInt("Balance") - amount));
                                        Notify("Bids Placed Succesfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Succesfully");
                                    } else {
                                        findViewById(R.id.play2).setVisibility(View.VISIBLE);
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Throwable ex) {
                                    Log.e("ERROR", ex.toString());
                                }
                            }
                        });
                    } else onFailure(call, new IOException("HTTP " + response.code()));
                }
            });
        }
    }
}
