/*
 * Builds a bid-entry screen of 100 amount fields, slots 0 to 99, and sends the filled ones as a
 * single request. The same screen lists the bids already placed for the current game. A handler
 * task runs once a second: it sums the fields into the total, refreshes the toolbar balance,
 * toggles the delete-all button from to_delete, and starts PlayGame once the countdown reports the
 * game ended. The play button checks the minimum amount, a non-zero total and the stored balance,
 * then hides itself. It passes space-separated numbers and amounts to a PlaceBids runnable, which
 * makes the OkHttp call. Volley_MYBIDS fills obj1–obj4 and chks, which the row checkboxes, the
 * select-all box and both delete dialogs read through to_delete.
 */
package com.synerix.king.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uses the drawer, shared-preference, toast and request helpers it inherits from MainActivity,
 * including viewStub, mRequestQueue and the obj lists.
 */
public class PlayJodi extends MainActivity {

    /**
     * One field per slot, where the array index is the number itself, so bids[37] holds the amount
     * for 37. onCreate fills all 100 entries (20 rows of 5), and getdata and the clear-all loop
     * depend on every slot being set.
     */
    EditText bids[]=new EditText[100];
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread and
     * can touch views directly.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout is shared across screens, and this page's body goes into its ViewStub.
        // The layout resource must be set before inflate(), and a stub can be inflated only once.
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_jodi);
        viewStub.inflate();

        // Hide status layout on play pages but keep drawer icon functional
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }
        // The top icon opens the drawer from its start edge, since the status bar that would
        // normally hold it is hidden.
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));

        setUserData(tv(R.id.uname),tv(R.id.unumber));//for drawer
        NotifyUser(R.id.bell1,R.id.bell2);//for drawer
        setToolbarBalance(R.id.bal);
        tv(R.id.top_txt2).setText("Play Game");
        tv(R.id.gamename).setText(getShared("gamename")+" - ");


        // setDuration overrides whatever duration the animation resource declares.
        Animation slide_in_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
        slide_in_up.setDuration(1000);
        findViewById(R.id.animateTxt).startAnimation(slide_in_up);

        // Loaded once here and reused for every one of the 100 slot labels.
        final Typeface yourtypeface= Typeface.createFromAsset(getAssets(),"font1.ttf");

        final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout jodiContainer = findViewById(R.id.jodiinflator);
        // Running slot index across all rows; each row uses five consecutive values, so row j
        // covers 5j to 5j+4 (row 3 gives 15 to 19).
        int x=0;

        for(int j=0;j<20;j++){

            // Inflated without a parent, so root layout params are not applied; the row is
            // attached later by addView.
            final View childview = inflater.inflate(R.layout.include_jodi, null);

            ((TextView)childview.findViewById(R.id.t0)).setText(ch0(x+""));
            ((TextView)childview.findViewById(R.id.t0)).setTypeface(yourtypeface);
            // The label is set from x before the post-increment stores the field, so each label
            // and its bids slot share the same index.
            bids[x++]=childview.findViewById(R.id.e0);

            ((TextView)childview.findViewById(R.id.t1)).setText(ch0(x+""));
            ((TextView)childview.findViewById(R.id.t1)).setTypeface(yourtypeface);
            bids[x++]=childview.findViewById(R.id.e1);


            ((TextView)childview.findViewById(R.id.t2)).setText(ch0(x+""));
            ((TextView)childview.findViewById(R.id.t2)).setTypeface(yourtypeface);
            bids[x++]=childview.findViewById(R.id.e2);

            ((TextView)childview.findViewById(R.id.t3)).setText(ch0(x+""));
            ((TextView)childview.findViewById(R.id.t3)).setTypeface(yourtypeface);
            bids[x++]=childview.findViewById(R.id.e3);

            ((TextView)childview.findViewById(R.id.t4)).setText(ch0(x+""));
            ((TextView)childview.findViewById(R.id.t4)).setTypeface(yourtypeface);
            bids[x++]=childview.findViewById(R.id.e4);
            jodiContainer.addView(childview);
        }

        //UPDATE TOTAL

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-posts itself every 1000 ms, forming a loop that runs until onDestroy removes
                // all callbacks; the first run comes 1 ms after setup.
                handler.postDelayed(this, 1000);
                // getdata puts ';' after each of the 100 fields. String.split drops trailing empty
                // strings but keeps interior ones, so data[i] still belongs to slot i.
                final String data[]=getdata().split(";");

                int sum=0;
                for (String datum : data) {
                    // Only non-empty, non-negative amounts count; fields holding 10 and 25 give a
                    // total of 35.
                    if(!datum.isEmpty() && Integer.parseInt(datum)>=0){
                        sum+=Integer.parseInt(datum);
                    }
                }
                tv(R.id.total).setText(""+sum);

                setToolbarBalance(R.id.bal);//updates automatically every second

                //to show deleteall button
                delete_checker();

                //CHECKS GAME TIME
                if(hasWindowFocus()){
                    try {
                        // The third ';'-separated part of getCountdown's result is checked for
                        // "ended". Any exception, including a result with fewer than three parts,
                        // is swallowed so the tick continues.
                        String msgs[] = getCountdown(getShared("PlayStartTime"), getShared("PlayEndTime")).split(";");
                        if (msgs[2].contains("ended")) {
                            startActivityFade(PlayGame.class);
                        }
                    }catch (Exception e){

                    }
                }

            }
        }, 1);

        // Only opens a confirmation dialog; the actual deletion happens in its positive button.
        findViewById(R.id.delete_all).setOnClickListener(v -> {
            try {
                delete_all_bid();
            } catch (Exception e) {
                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        findViewById(R.id.chk).setOnClickListener(v -> {
            try {
                // Select-all: obj1 and chks are filled in the same order by Volley_MYBIDS, so
                // index i links a bid id to its row checkbox.
                if(chk(R.id.chk).isChecked()){
                    for(int i=0;i<obj1.size();i++) {
                        // The contains check avoids duplicate ids when some rows were already
                        // ticked one by one.
                        if(!to_delete.contains(obj1.get(i))) to_delete.add(obj1.get(i));
                        chks[i].setChecked(true);
                    }
                }else{
                    for(int i=0;i<obj1.size();i++) {
                        // List.remove(Object) removes the first matching id.
                        to_delete.remove(obj1.get(i));
                        chks[i].setChecked(false);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        findViewById(R.id.play).setOnClickListener(v -> {
            try {

                // Index i of this array is the slot number, because only trailing empty fields are
                // dropped by split.
                String data[]=getdata().split(";");
                String numbers="", amounts="";
                int sum=0;

                //Checking min bid
                for (int i=0;i<data.length;i++) {
                    if (data[i].isEmpty()) continue;
                    int betamount = Integer.parseInt(data[i]);
                    // Stops at the first non-empty amount below the stored minimum, naming its
                    // slot through ch0. With a minimum of 10 and 5 entered at slot 7, nothing is
                    // sent and the message cites slot 7.
                    if (betamount < getSharedInt("minBidAmount")) {
                        sendSnackBarS("Minimum Bid Amount Should be " + getShared("minBidAmount", "1") + " at " + ch0(i + ""), tv(R.id.play));
                        return;
                    }
                }

                //Checking min numbers
                for (String datum : data) {
                    if(!datum.isEmpty() && Integer.parseInt(datum)>=0){
                        sum+=Integer.parseInt(datum);
                    }
                }
                // A total under 1 means no field holds a positive amount.
                if (sum<1){sendSnackBarS("No Numbers are Selected", tv(R.id.play));return;}

                //CHECKING IF USER HAS ENOUGH BALANCE (client-side check)
                int userBalance = Integer.parseInt(getShared("Balance", "0"));
                if(userBalance < sum){
                    show_dialog_insuff();
                    return;
                }

                // Builds parallel space-separated lists. Amounts of 10 at slot 5 and 20 at slot 42
                // give amounts "10 20 " and numbers holding ch0 of 5 and 42 in that order. The
                // toast fires once per entry.
                for(int i=0;i<data.length;i++) {
                    if (!data[i].isEmpty() && Integer.parseInt(data[i])>=0) {
                        numbers += ch0(i+"") + " ";
                        amounts += Integer.parseInt(data[i]) + " ";
                        sendToast("Placing Bids...");
                    }
                }

                //Prevent multiple clicks
                findViewById(R.id.play).setVisibility(View.GONE);

                // The sum check guarantees at least one entry, so both strings end in a space that
                // substring can drop.
                PlaceBids thread = new PlaceBids(numbers.substring(0,numbers.length()-1),amounts.substring(0,amounts.length()-1));//removed last space
                // The runnable only builds and enqueues the OkHttp call; OkHttp delivers its
                // callbacks on its own threads.
                Thread t = new Thread(thread);
                t.start();

            }catch (Exception e){

            }

        });

        // Handle Copy Paste Done button
        findViewById(R.id.done_copy_paste).setOnClickListener(v -> {
            try {
                // Each pasted line looks like "12,34,56(20)", which adds 20 to slots 12, 34 and
                // 56. A line without a "(digits)" group is ignored.
                String pasteData = edt(R.id.copy_paste_box).getText().toString().trim();
                if (pasteData.isEmpty()) {
                    sendToast("Paste Data Required");
                    return;
                }

                // Parse the paste data and apply to appropriate CP inputs
                String[] lines = pasteData.split("\\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty()) continue;

                    // Extract amount from parentheses: (20) -> 20
                    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\((\\d+)\\)");
                    java.util.regex.Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        int amount = Integer.parseInt(matcher.group(1));

                        // Extract numbers before the parentheses and identify jodis
                        String numberPart = line.substring(0, line.indexOf("("));
                        String[] numbers = numberPart.split(",");

                        for (String num : numbers) {
                            num = num.trim();
                            // Only two-character numeric tokens are used, so "7" is skipped while
                            // "07" maps to slot 7.
                            if (num.length() == 2 && isNumeric(num)) {
                                int jodiIndex = Integer.parseInt(num);
                                // Keeps the parsed value inside the bounds of bids.
                                if (jodiIndex >= 0 && jodiIndex <= 99) {

                                    // Add to existing value instead of overwriting
                                    String existing = bids[jodiIndex].getText().toString().trim();
                                    // Non-numeric text already in a field makes parseInt throw.
                                    // The outer catch then logs it, and the remaining lines and
                                    // the success toast are skipped.
                                    int existingAmount = existing.isEmpty() ? 0 : Integer.parseInt(existing);
                                    bids[jodiIndex].setText(String.valueOf(existingAmount + amount));
                                }
                            }
                        }
                    }
                }

                // Clear copy paste inputs
                edt(R.id.copy_paste_box).setText("");
                sendToast("Data Applied Successfully");

            } catch (Exception e) {
                Log.e("COPY_PASTE_ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Clear All Inputs button
        findViewById(R.id.clear_all_inputs).setOnClickListener(v -> {
            try {
                // Clear all normal inputs
                for (int i = 0; i < 100; i++) {
                    bids[i].setText("");
                }

                // Clear copy paste inputs
                edt(R.id.copy_paste_box).setText("");

                sendToast("All Inputs Cleared");
            } catch (Exception e) {
                Log.e("CLEAR_ALL_ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Clear Copy Paste Text button
        findViewById(R.id.clear_cp_text).setOnClickListener(v -> {
            try {
                edt(R.id.copy_paste_box).setText("");
                sendToast("Copy Paste Text Cleared");
            } catch (Exception e) {
                Log.e("CLEAR_CP_ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });

        // Loads the bids already placed so the list is populated when the screen opens.
        Volley_MYBIDS();
    }

    /**
     * GETs findBids.php with the user id, game id and the type "jodi". It builds rows for
     * obj1–obj4 and the chks array, one per returned bid.
     */
    void Volley_MYBIDS(){
        String url = getShared("host")+"findBids.php?a="+getShared("userID")+"&b="+getShared("gameid")+"&c=jodi&d=";
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                try {
                    // Set first and hidden once a row is added, so it remains visible when no bids
                    // come back.
                    tv(R.id.loading).setText("No Bids Placed");
                    // The last two characters of the body are dropped and "]" is appended before
                    // parsing. A 50-character body keeps its first 48 characters and gains the
                    // bracket.
                    String resString = response.substring(0,response.length()-2);
                    resString+="]";
                    JsonElement root = new JsonParser().parse(resString);
                    JsonArray jsonArray = root.getAsJsonArray();
                    // count and chks are sized by this response. count is also written by
                    // Volley_AutoFill.
                    count= jsonArray.size();
                    chks=new CheckBox[count];

                    for(int i=0;i<count;i++) {
                        JsonObject jsonobject = jsonArray.get(i).getAsJsonObject();

                        // toString() on a JSON string value includes its quotes, and substring(1,
                        // length-1) strips them, so "\"105\"" becomes "105".
                        obj1.add("" +jsonobject.get("id").toString().substring(1,jsonobject.get("id").toString().length()-1));
                        obj2.add(""+jsonobject.get("number").toString().substring(1,jsonobject.get("number").toString().length()-1));
                        obj3.add(""+jsonobject.get("amount").toString().substring(1,jsonobject.get("amount").toString().length()-1));
                        obj4.add(""+jsonobject.get("time").toString().substring(1,jsonobject.get("time").toString().length()-1));

                    }

                    final Typeface yourtypeface= Typeface.createFromAsset(getAssets(),"font1.ttf");

                    final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final LinearLayout container = findViewById(R.id.ntcontainer);
                    try {

                        final View childViews[] = new View[count];

                        for (int i = 0; i < count; i++) {

                            childViews[i] = inflater.inflate(R.layout.mybids, null);
                            TextView t1 = childViews[i].findViewById(R.id.cnt1);
                            t1.setTypeface(yourtypeface);
                            TextView t2 = childViews[i].findViewById(R.id.cnt2);
                            t2.setTypeface(yourtypeface);
                            TextView t3 = childViews[i].findViewById(R.id.cnt3);
                            t3.setTypeface(yourtypeface);
                            // The time passes through cmp2 before being rendered as HTML.
                            t1.setText(Html.fromHtml(cmp2(obj4.get(i))));
                            t2.setText(Html.fromHtml(obj2.get(i)));
                            t3.setText(Html.fromHtml(obj3.get(i)));
                            // A final copy of i lets the lambdas below address their own row.
                            final int finalI = i;
                            chks[i] =childViews[i].findViewById(R.id.chk);
                            chks[i].setOnClickListener(view -> {
                                try {
                                    // Ticking adds this bid's id to to_delete and unticking
                                    // removes it; the next handler tick shows or hides delete_all
                                    // accordingly.
                                    if(chks[finalI].isChecked()){
                                        to_delete.add(""+obj1.get(finalI));
                                    }else{
                                        to_delete.remove(""+obj1.get(finalI));
                                    }

                                } catch (Exception e) {
                                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                                }
                            });
                            // Tapping l3 deletes only this bid, after confirmation.
                            childViews[i].findViewById(R.id.l3).setOnClickListener(view -> {
                                try {
                                    deletebid(obj1.get(finalI));
                                } catch (Exception e) {
                                    Log.e("ERROR", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                                }
                            });
                            container.addView(childViews[i]);
                            // Runs after each row is added; the first call is the one that hides
                            // the label.
                            tv(R.id.loading).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("ERROR4", "LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }





                } catch(Exception e){
                    log("VOLLEY_ERROR","Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }}},
                new com.android.volley.Response.ErrorListener() {
                    // Any network or HTTP error re-issues the same request through retryLater.
                    @Override public void onErrorResponse(com.android.volley.VolleyError error) {retryLater(() -> Volley_MYBIDS());}});
        // Uses the inherited shared queue, whereas Volley_AutoFill creates its own.
        mRequestQueue.add(mStringRequest);

    }
    CheckBox chks[];
    int count=0;

    /**
     * Fetches previous bids for this user and game and writes each amount into the slot named by
     * its number. "07" with amount "50" sets bids[7] to "50".
     */
    void Volley_AutoFill(){
        String url = getShared("host")+"findPrevBids.php?a="+getShared("userID")+"&b="+getShared("gameid");
        // A new request queue is created on every call.
        com.android.volley.RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                try {
                    String resString = response.substring(0,response.length()-2);
                    resString+="]";
                    JsonElement root = new JsonParser().parse(resString);
                    JsonArray jsonArray = root.getAsJsonArray();
                    count= jsonArray.size();

                    for(int i=0;i<count;i++) {
                        JsonObject jsonobject = jsonArray.get(i).getAsJsonObject();

                        obj5.add(""+jsonobject.get("number").toString().substring(1,jsonobject.get("number").toString().length()-1));
                        obj6.add(""+jsonobject.get("amount").toString().substring(1,jsonobject.get("amount").toString().length()-1));

                    }
                    // An empty array leaves the fields untouched and only reports that there is
                    // nothing to fill.
                    if (count==0) {
                        sendSnackBarS("No Previous Games Played", tv(R.id.play));return;
                    }
                    for(int i=0;i<count;i++) {
                        bids[Integer.parseInt(obj5.get(i))].setText(""+obj6.get(i));
                    }
                    sendSnackBarS(""+count+" Numbers Auto Filled From Previous Games", tv(R.id.play));


                } catch(Exception e){
                    log("VOLLEY_ERROR","Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }}},
                new com.android.volley.Response.ErrorListener() {
                    // Errors call the method again straight away, with no delay.
                    @Override public void onErrorResponse(com.android.volley.VolleyError error) {Volley_AutoFill();}});
        mRequestQueue.add(mStringRequest);

    }

    /**
     * Called every second by the handler task, so the button tracks changes to to_delete within a
     * second.
     */
    void delete_checker(){
        if(to_delete.size()>0){
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }

    void delete_all_bid(){

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this,R.style.CurvedAlertDialog)
                .setTitle("Delete Selected Bids")
                .setMessage("Do you want to delete all selected bids, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Joins the ids with spaces, so ["12","15"] becomes "12 15" once the
                        // trailing space is cut. The button that opens this dialog is shown only
                        // while to_delete is non-empty.
                        String delete="";
                        for(int x=0;x<to_delete.size();x++){
                            delete+=to_delete.get(x)+" ";
                        }
                        sendToast("Deleting...");
                        Volley_DELETEBID(delete.substring(0,delete.length()-1));

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();

    }

    /**
     * ids is a single bid id taken from obj1 and is passed on unchanged after confirmation.
     */
    void deletebid(final String ids){

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this,R.style.CurvedAlertDialog)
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
     * Ids of bids selected for deletion. It is shared by the row checkboxes, the select-all box,
     * delete_checker and delete_all_bid.
     */
    List<String> to_delete=new ArrayList<>();

    /**
     * Offers a route to PointsAdd when the stored balance is below the entered total.
     */
    void show_dialog_insuff(){

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this,R.style.CurvedAlertDialog)
                .setTitle("Insufficient Points")
                .setMessage("You do not have enough points to place a bid.")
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
     * Concatenates the text of all 100 fields, each followed by ';'. If only slot 0 holds "10" and
     * slot 2 holds "5", the result is "10;;5;" followed by 97 more semicolons.
     */
    String getdata(){
        StringBuilder builder = new StringBuilder();
        for(int x=0;x<100;x++){
            builder.append(bids[x].getText().toString()).append(";");
        }
        return builder.toString();
    }



    /**
     * Back goes to PlayChoice instead of just finishing this screen.
     */
    @Override
    public void onBackPressed() {
        startActivityFade(PlayChoice.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending callback, which stops the one-second loop posted in onCreate.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds HHmm integers from characters 0–1 and 3–4 of each time, so "09:30" becomes 930. It
     * finishes the activity when the current time falls outside the window.
     */
    public void cmp1(String start, String end){

        SimpleDateFormat sdfd = new SimpleDateFormat("HHmm");
        String time = sdfd.format(new Date());

        int dbstarttime = Integer.parseInt(start.substring(0, 2) + start.substring(3, 5));
        int dbendtime = Integer.parseInt(end.substring(0, 2) + end.substring(3, 5));

        int curtime = Integer.parseInt(time);

        // When the start is later than the end, as for a window crossing midnight, no check is
        // made.
        if (!(dbstarttime > dbendtime)) {//only for games that don't cross midnight

            // With a start of "10:00" and an end of "12:00", a current time of 1215 meets the >=
            // 1200 test and finishes the activity; 1159 does not.
            if (curtime < dbstarttime || curtime >= dbendtime) {
                finish();
            }
        }
    }

    /**
     * Holds the space-separated numbers and amounts built by the play button and submits them in
     * one GET request.
     */
    public class PlaceBids implements Runnable{

        private String number;
        private String amount;

        public PlaceBids(String number, String amount) {
            this.number = number;
            this.amount = amount;
        }

        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            String gameid = getShared("gameid");
            // The same amount string is sent in parameters f, g and h.
            String url = getShared("host")+"makeBidNew.php?a="+getShared("userID")+"&b="+ gameid +"&c=jodi&d=&e="+ number +"&f="+amount+"&g="+amount+"&h="+amount;
            Request request = new Request.Builder().url(url).build();
            // enqueue is asynchronous, so both callbacks run off the main thread and their view
            // changes go through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Shows the play button again so the user can retry after a failure.
                    runOnUiThread(() -> {
                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                        sendToast("Server Error");
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    if(response.isSuccessful()){
                        // The body is read on the OkHttp thread before switching to the UI thread;
                        // string() consumes it and can be called only once.
                        String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // On status "true", the returned balance is stored and the
                                    // screen moves to PlayChoice. Any other status text is shown
                                    // as a toast and the button reappears.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        Notify("Bids Placed Succesfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Successfully");
                                        putShared("Balance", jsonObject.get("balance").toString());
                                        startActivityFade(PlayChoice.class);
                                    } else {
                                        // Show error and re-enable play button
                                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                } catch (Exception e) {
                                    Log.e("ERROR6", String.valueOf(e.getMessage()));
                                }
                            }
                        });
                    } else onFailure(call, new IOException("HTTP " + response.code()));
                }
            });

        }
    }

}
