/*
 * Lets the user pick a rating from one to five stars, write a review, and send both to the server
 * as query parameters. The field rating holds the current choice and setRating keeps it in step
 * with the star images. On open it shows five stars, then loadRating replaces that with any rating
 * and review already saved on the server.
 */
package com.synerix.king.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import org.json.JSONObject;

public class RateUs extends MainActivity {

    ImageView star1, star2, star3, star4, star5;
    /**
     * Defaults to five; the submit button sends this value, so it must always match the stars
     * shown, which is why it is only changed through setRating.
     */
    int rating = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_rateus);
        viewStub.inflate();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) layoutStatus.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname),tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);
        tv(R.id.top_txt2).setText("Rate Us");
        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);
        star1.setOnClickListener(v -> setRating(1));
        star2.setOnClickListener(v -> setRating(2));
        star3.setOnClickListener(v -> setRating(3));
        star4.setOnClickListener(v -> setRating(4));
        star5.setOnClickListener(v -> setRating(5));
        findViewById(R.id.submit).setOnClickListener(v -> {
            String review = edt(R.id.review).getText().toString().trim();
            // The review and ids are added with appendQueryParameter, so spaces or & in the review
            // are encoded rather than splitting the query.
            String url = Uri.parse(getShared("host") + "submitRating.php")
                    .buildUpon()
                    .appendQueryParameter("userid", getShared("userID"))
                    .appendQueryParameter("rating", String.valueOf(rating))
                    .appendQueryParameter("review", review)
                    .build()
                    .toString();
            StringRequest req = new StringRequest(Request.Method.GET, url,
                    response -> {

                        // The response body is not read; any successful reply resets the form to
                        // an empty review and five stars.
                        sendToast("Thank you for rating us");
                        edt(R.id.review).setText("");
                        setRating(5);

                    },
                    error -> {

                        sendToast("Something went wrong");

                    });

            mRequestQueue.add(req);

        });
        setRating(5);
        loadRating();
    }

    /**
     * Fills every star up to count and empties the rest; for example, 3 gives three full stars and
     * two empty ones. Values above 5 fill all stars, and 0 or less fills none.
     */
    void setRating(int count) {

        rating = count;

        star1.setImageResource(count >= 1 ? R.drawable.star : R.drawable.star_empty);
        star2.setImageResource(count >= 2 ? R.drawable.star : R.drawable.star_empty);
        star3.setImageResource(count >= 3 ? R.drawable.star : R.drawable.star_empty);
        star4.setImageResource(count >= 4 ? R.drawable.star : R.drawable.star_empty);
        star5.setImageResource(count >= 5 ? R.drawable.star : R.drawable.star_empty);

    }

    /**
     * Asks the server for the user's earlier rating; a missing rating falls back to 5 and a
     * missing review to "".
     */
    void loadRating() {
        String url =
                getShared("host") +
                        "getRating.php?userid=" +
                        getShared("userID");
        StringRequest req = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject j = new JSONObject(response);

                        int oldRating =
                                j.optInt("rating", 5);

                        String oldReview =
                                j.optString("review");

                        setRating(oldRating);

                        edt(R.id.review).setText(oldReview);

                        // A non-empty saved review changes the button label to "Update Review"; an
                        // empty one leaves the default label.
                        if (!oldReview.trim().isEmpty()) {

                            btn(R.id.submit).setText("Update Review");

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                },
                error -> {

                });

        mRequestQueue.add(req);

    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}
