/*
 * Lets the user build a run of consecutive numbers that all carry one amount, shows it, and
 * submits it as a single bid. It also lists the bids already placed for the game and lets the user
 * delete them one at a time or as a batch. The pending list lives as JSON in shared preferences
 * under "ntonitems": the add button writes it, and both the once-a-second refresh loop and the
 * play button read it back. Fetched bids are held in four parallel lists and a checkbox array that
 * share one index, and to_delete collects the ids the user has selected.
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
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synerix.king.Adapters.NtoNAdapter;
import com.synerix.king.Models.NtoNModel;
import com.synerix.king.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PlayNtoN extends MainActivity {
    /**
     * Working copy of the pending range; the add button replaces it, and each call to
     * calculateprice() reloads it from "ntonitems".
     */
    List<NtoNModel> ntoNModels=new ArrayList<>();
    /**
     * Number of bids in the last fetch response, which is also the length of chks.
     */
    int count;
     /**
      * obj1 through obj4 hold the id, number, amount and time of each fetched bid at the same
      * index; each response appends to them.
      */
     ArrayList<String> obj1=new ArrayList<>();
     ArrayList<String> obj2=new ArrayList<>();
     ArrayList<String> obj3=new ArrayList<>();
     ArrayList<String> obj4=new ArrayList<>();
    /**
     * One checkbox per fetched bid, indexed like obj1, so index k selects bid obj1.get(k).
     */
    CheckBox[] chks;
    /**
     * Ids of fetched bids ticked for bulk deletion; the delete_all button is shown only while this
     * list is non-empty.
     */
    List<String> to_delete=new ArrayList<>();
    /**
     * Created when the activity is constructed, so the refresh loop's posts run on the UI thread.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);getWindow().setNavigationBarColor(getResources().getColor(R.color.neotoolight));
        {
            viewStub = findViewById(R.id.include_layout);
            // The stub must be given its layout and inflated before any of the game views below
            // can be found.
            viewStub.setLayoutResource(R.layout.activity_play_nto_n);viewStub.inflate();
            LinearLayout ls=findViewById(R.id.layout_status);if(ls!=null){ls.setVisibility(View.GONE);}
            findViewById(R.id.top_ic).setOnClickListener(v->dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
            setUserData(tv(R.id.uname),tv(R.id.unumber));NotifyUser(R.id.bell1,R.id.bell2);setToolbarBalance(R.id.bal);
            tv(R.id.top_txt2).setText("Play Game");
            tv(R.id.gamename).setText(getShared("gamename")+" - ");
        }
        Animation an= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);an.setDuration(1000); findViewById(R.id.animateTxt).startAnimation(an);
        // Clears any range left from an earlier visit, so the total and the play button start from
        // an empty list.
        putShared("ntonitems","[]");
        handler.postDelayed(new Runnable() {
            public void run() {
                // Re-posting before doing the work keeps the loop running every second until
                // onDestroy removes the callbacks.
                handler.postDelayed(this, 1000);
                setToolbarBalance(R.id.bal);
                calculateprice();
                delete_checker();
                // The countdown is checked only while the window has focus, so an open dialog
                // holds off the redirect; a result with fewer than three ';' fields throws, and
                // the exception is ignored.
                if (hasWindowFocus()) {
                    try {
                        if (getCountdown(getShared("PlayStartTime"), getShared("PlayEndTime")).split(";")[2].contains("ended")) {
                            startActivityFade(PlayGame.class);
                        }
                    }catch (Exception e){}
                }
            }
        }, 1);

        findViewById(R.id.add).setOnClickListener(v -> {
            try {
                // Inputs are checked in order and the first missing one is reported; a non-numeric
                // entry makes parseInt throw, which the empty catch swallows.
                if (edt(R.id.frm).getText().toString().isEmpty()){sendSnackBarS("Please enter first number",tv(R.id.add));return;}
                if (edt(R.id.to).getText().toString().isEmpty()){sendSnackBarS("Please enter last number",tv(R.id.add));return;}
                if (edt(R.id.amt).getText().toString().isEmpty()){sendSnackBarS("Please enter amount",tv(R.id.add));return;}
                // Amounts below the stored minimum are refused before the range is built.
                if (Integer.parseInt(edt(R.id.amt).getText().toString())<getSharedInt("minBidAmount")){sendSnackBarS("Min amount "+getSharedInt("minBidAmount"),tv(R.id.add));return;}
                int frm,to,temp;
                frm=Integer.parseInt(edt(R.id.frm).getText().toString());
                to=Integer.parseInt(edt(R.id.to).getText().toString());
                int amt = Integer.parseInt(edt(R.id.amt).getText().toString());

                // A range needs at least two numbers. For example, frm=12, to=15, amt=10 gives
                // four entries, 12 to 15, each with amount "10".
                if (frm>=to){sendSnackBarL("First number should be lesser than last number",tv(R.id.add));return;}
                // A new range replaces the previous one rather than being added to it.
                ntoNModels=new ArrayList<>();
                for (temp=frm;temp<=to;temp=temp+1){
                    NtoNModel nm=new NtoNModel();
                    nm.setAmount(""+amt);
                    nm.setNumber(ch0(""+temp));
                    ntoNModels.add(nm);
                }
                // Persisting the range is what makes it count, because the total and the play
                // button both read "ntonitems", not this field.
                putShared("ntonitems",gson.toJson(ntoNModels));
                setuprecycler();
                calculateprice();
            }catch (Exception ignored){}


        });
        findViewById(R.id.delete_all).setOnClickListener(v-> {
            try {
                delete_all_bid();
            }catch (Exception e){
                Log.e("ERROR", "LINE "+e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });
        findViewById(R.id.chk).setOnClickListener(v-> {
            try {
        if (chk(R.id.chk).isChecked()){
            // Select-all adds each fetched id only if it is not already selected, so bids that
            // were ticked one by one are not listed twice.
            for (int k=0;k<obj1.size();k++){
                if (!to_delete.contains(obj1.get(k))) to_delete.add(obj1.get(k));
               chks[k].setChecked(true);
            }
        }else{
            // Unticking select-all clears every selection, including ones made one by one.
            to_delete=new ArrayList<>();
            for (int k=0;k<obj1.size();k++){
                chks[k].setChecked(false);
            }
        }
            }catch (Exception e){
                Log.e("ERROR", "LINE "+e.getStackTrace()[0] + " : " + e.getMessage());
            }
        });
        findViewById(R.id.play).setOnClickListener(v -> {
            String Amounts="",Numbers;
            try {
                // The bid is rebuilt from stored JSON, so it matches what the last add produced.
                List<NtoNModel> ntoNModels = custstrToList(getShared("ntonitems","[]"));
                // The balance check comes first; a missing balance counts as "0", so any non-zero
                // total is refused.
                if (calculateprice(ntoNModels) > Integer.parseInt(getShared("Balance", "0"))) {
                    show_dialog_insuff();
                    return;
                }

                // A zero total means no numbers were added, since each amount must meet the
                // minimum.
                if (calculateprice(ntoNModels) == 0) {
                    sendSnackBarL("Add some numbers before bidding", tv(R.id.add));
                    return;
                }


                Numbers="";
                for (int i=0;i<ntoNModels.size();i++){
                    // Both strings are space-separated, e.g. "12 13 14 " and "10 10 10 "; the
                    // substring calls below drop the trailing space.
                    Numbers=Numbers+ntoNModels.get(i).getNumber()+" ";
                    Amounts=Amounts+ntoNModels.get(i).getAmount()+" ";
                }

                sendToast("Placing Bids...");
                // Hiding the play button stops a second submission while the request runs;
                // PlaceBid shows it again on failure or on a rejected status.
                findViewById(R.id.play).setVisibility(View.GONE);
                Thread thread = new Thread(new PlaceBid(Numbers.substring(0,Numbers.length()-1), Amounts.substring(0,Amounts.length()-1)));
                thread.start();
            } catch (Exception ignored) {
            }
        });
        Volley_MYBIDS();
    }

    void Volley_MYBIDS(){

        // Requests this user's bids for the current game, with c set to "jodi" and d left empty.
        String url=  getShared("host")+"findBids3.php?a="+getShared("userID")+"&b="+
                getShared("gameid")+"&c=jodi&d=";
            StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // This text stays as the empty-state message when the response has no
                        // rows, because it is hidden only once a row is added.
                        tv(R.id.loading).setText("No Bids Placed");
                        // The last two characters of the body are cut and a closing bracket is
                        // added before the text is parsed as a JSON array.
                        String resString=response.substring(0, response.length() - 2);
                        resString=resString + "]";
                        JsonElement root=new JsonParser().parse(resString);
                        JsonArray jsonArray=root.getAsJsonArray();
                        count=jsonArray.size();
                        // The checkbox array is sized to this response's count.
                        chks = new CheckBox[count];
                        for (int i=0;i<count;i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            // toString() on a JSON string value includes its quotes; the substring
                            // removes the first and last characters to get the bare text.
                            obj1.add(jsonObject.get("id").toString().substring(1,jsonObject.get("id").toString().length()-1));
                            obj2.add(jsonObject.get("number").toString().substring(1,jsonObject.get("number").toString().length()-1));
                            obj3.add(jsonObject.get("amount").toString().substring(1,jsonObject.get("amount").toString().length()-1));
                            obj4.add(jsonObject.get("time").toString().substring(1,jsonObject.get("time").toString().length()-1));
                        }
                        Typeface tpf = Typeface.createFromAsset(getAssets(), "font1.ttf");
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout container = findViewById(R.id.ntcontainer);
                        try {
                            final View[] childViews = new View[count];
                            for (int i = 0; i < count; i++) {
                                childViews[i] = inflater.inflate(R.layout.mybids, null);

                                TextView txt1 = childViews[i].findViewById(R.id.cnt1);
                                txt1.setTypeface(tpf);
                                TextView txt2 = childViews[i].findViewById(R.id.cnt2);
                                txt2.setTypeface(tpf);
                                TextView txt3 = childViews[i].findViewById(R.id.cnt3);
                                txt3.setTypeface(tpf);

                                // The time is passed through cmp2 and every field is rendered as
                                // HTML.
                                txt1.setText(Html.fromHtml(cmp2(obj4.get(i))));
                                txt2.setText(Html.fromHtml(obj2.get(i)));
                                txt3.setText(Html.fromHtml(obj3.get(i)));
                                // Each listener captures its own row index, so a tap changes only
                                // that row's id.
                                final int finalI =i;
                                chks[finalI] = childViews[i].findViewById(R.id.chk);
                                chks[finalI].setOnClickListener(view -> {
                                    try {
                                    if (chks[finalI].isChecked() ) {
                                        // Ticking adds the id and unticking removes it by value,
                                        // which keeps to_delete in step with the boxes.
                                        to_delete.add(""+ obj1.get(finalI));
                                    } else {
                                        to_delete.remove(""+obj1.get(finalI));
                                    }
                                    }catch (Exception e){
                                        Log.e("ERROR", "LINE "+e.getStackTrace()[0] + " : " + e.getMessage());
                                    }
                                });

                                // Tapping the row's delete area asks for confirmation and then
                                // deletes just that bid.
                                childViews[i].findViewById(R.id.l3).setOnClickListener(view -> {
                                    try {
                                        deletebid(obj1.get(finalI));
                                    }catch (Exception e){
                                        Log.e("ERROR", "LINE "+e.getStackTrace()[0] + " : " + e.getMessage());
                                    }
                                });

                                container.addView(childViews[i]);
                                tv(R.id.loading).setVisibility(View.GONE);
                            }
                        }
                        catch (Exception e){
                            Log.e("ERROR4", "LINE "+e.getStackTrace()[0] + " : " + e.getMessage());
                        }
                    }catch(Exception e){
                        log("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error the whole fetch is retried later.
                    retryLater(() -> Volley_MYBIDS());
                }
            });
            mRequestQueue.add(mStringRequest);
    }

    /**
     * Called every second and after each add; recomputes the total from stored JSON and swaps
     * between the empty message and the list.
     */
    void calculateprice(){
        int amount = 0;
        ntoNModels= custstrToList(getShared("ntonitems","[]"));
        for (int t = 0; t< ntoNModels.size(); t++){
            // Amounts are parsed as integers, so a non-numeric stored amount throws here.
            amount = amount + Integer.parseInt(ntoNModels.get(t).getAmount());
        }
        tv(R.id.total).setText(""+amount);
        if(amount==0){
            findViewById(R.id.loading2).setVisibility(View.VISIBLE);
            findViewById(R.id.recycler).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.loading2).setVisibility(View.GONE);
            findViewById(R.id.recycler).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Same sum for a given list; it also writes the total to the screen and returns it for the
     * play button's checks.
     */
    int calculateprice(List<NtoNModel>selectedbids){
        int amount = 0;
        for (int t=0;t<selectedbids.size();t++){
            amount = amount + Integer.parseInt(selectedbids.get(t).getAmount());
        }
        tv(R.id.total).setText(""+amount);
        return amount;
    }

    private void setuprecycler() {
        RecyclerView recyclerView = findViewById(R.id.recycler);
        ViewCompat.setNestedScrollingEnabled(recyclerView,false);
        // A new adapter is built over the current ntoNModels each time a range is added.
        NtoNAdapter mAdapter = new NtoNAdapter(ntoNModels, getApplicationContext());
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

    }

    void delete_checker(){
        if(to_delete.size()>0){
            findViewById(R.id.delete_all).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.delete_all).setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation, then sends every selected id as one space-separated string.
     */
    void delete_all_bid(){
        new MaterialAlertDialogBuilder(PlayNtoN.this, R.style.CurvedAlertDialog)
                .setTitle("Delete Selected Bids")
                .setMessage("Do you want to delete all selected bids, You cannot restore it later.")
                .setCancelable(true)
                .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String delete="";
                        for (int x=0;x<to_delete.size();x++){
                            // For ids 5 and 9 this builds "5 9 ", and the substring below drops
                            // the final space.
                            delete=delete+to_delete.get(x)+" ";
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

    void deletebid(String ids){
        new MaterialAlertDialogBuilder(PlayNtoN.this, R.style.CurvedAlertDialog)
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
     * Offers to open the points screen when the bid total is more than the stored balance.
     */
    void show_dialog_insuff(){
        new MaterialAlertDialogBuilder(PlayNtoN.this, R.style.CurvedAlertDialog)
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

    @Override
    public void onBackPressed() {
        // Back goes to the play choice screen instead of just closing this one.
        startActivityFade(PlayChoice.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the one-second loop would keep posting after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**Thread to make bids */
    public class PlaceBid implements Runnable {

        /**
         * Space-separated numbers and the matching space-separated amounts built by the play
         * button.
         */
        private String number;
        private String amount;
        public PlaceBid(String number, String amount) {
            this.number = number;
            this.amount = amount;
        }

        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            // The same amount string is sent in the f, g and h parameters.
            String url = getShared("host")+"makeBidNew.php?a="+getShared("userID")+"&b="+getShared("gameid")+"&c=jodi&d=nton&e="+this.number+"&f="+this.amount+"&g="+this.amount+"&h="+this.amount;
            Request request = new Request.Builder().url(url).build();
            // OkHttp calls back on its own thread, so every view change is posted with
            // runOnUiThread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    runOnUiThread(() -> {
                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                        sendToast("Server Error");
                    });
                }
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is read here, off the UI thread, before the result is handed to
                        // the UI.
                        String resString = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // A status of "true" means success: the returned balance is
                                    // saved and the user leaves the screen; any other status is
                                    // shown as a toast and play is enabled again.
                                    if (jsonObject.get("status").toString().equals("true")) {
                                        Notify("Bids Placed Successfully", "Keep using our app to check whether yours number got in or not.");
                                        sendToast("Bid Placed Successfully");
                                        putShared("Balance", jsonObject.get("balance").toString());
                                        startActivityFade(PlayChoice.class);
                                    } else {
                                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                                        sendToast(jsonObject.get("status").toString());
                                    }
                                }catch (Exception e){
                                    // A body that is not valid JSON or lacks "status" is only
                                    // logged, so the play button stays hidden.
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
