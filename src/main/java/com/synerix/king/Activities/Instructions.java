/*
 * Shows the instruction screen. It has an HTML text block from stored settings and a two-column
 * grid of videos fetched as a JSON array from the host's instructionVideos.php. Each array entry
 * becomes a tile through addVideoItem. That method sizes the tile from the screen width, starts a
 * background thread to fill its thumbnail, and opens InstructionVideoPlayer with the entry's URL
 * and title when tapped. Thumbnails are cached in the app cache directory alongside the video they
 * were cut from, so a later visit shows the stored JPEG without touching the network.
 */
package com.synerix.king.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.synerix.king.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Instructions extends MainActivity {

    GridLayout videoGrid;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        // The screen's own layout goes into the drawer frame's stub, and it must be inflated
        // before any of its views below can be found.
        viewStub.setLayoutResource(R.layout.activity_instructions);
        viewStub.inflate();
        // Hide the status layout
        LinearLayout statusLayout = findViewById(R.id.layout_status);
        if (statusLayout != null) statusLayout.setVisibility(View.GONE);
        findViewById(R.id.top_ic).setOnClickListener(vi -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal); NotifyUser(R.id.bell1,R.id.bell2);
        tv(R.id.top_txt2).setText("Instructions");  tv(R.id.cntnt).setTypeface(getResources().getFont(R.font.fontbold));
        // The instruction text is stored as HTML under "INSTRUCTION VIDEO" and rendered with
        // Html.fromHtml, so tags in it show as formatting.
        tv(R.id.cntnt).setTextSize(16f); tv(R.id.cntnt).setText(Html.fromHtml(getShared("INSTRUCTION VIDEO")));

        videoGrid = findViewById(R.id.videoGrid);
        loadInstructionVideos();
    }

    @Override public void onBackPressed() {
        startActivityFade(Home.class);
    }

    /**
     * Sends a GET through the shared Volley queue, and each element's "title" and "video_url"
     * become one tile. A missing key or a body that is not an array throws inside the loop, and
     * the toast appears. Tiles already added for earlier elements stay on screen. A network error
     * shows the same toast.
     */
    void loadInstructionVideos() {
        String url = getShared("host") + "instructionVideos.php";
        StringRequest request = new StringRequest(Request.Method.GET, url,
            response -> {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Cleared first so a repeated call replaces the tiles instead of appending a
                    // second set.
                    videoGrid.removeAllViews();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String title = obj.getString("title");
                        String videoUrl = obj.getString("video_url");
                        addVideoItem(title, videoUrl);
                    }
                } catch (Exception e) {
                    sendToast("Unable to load videos");
                }
            },
            error -> sendToast("Unable to load videos")
        );
        mRequestQueue.add(request);
    }

    /**
     * The tile is added to the grid before the thumbnail load starts, so it appears at once with
     * the plain background, and the image arrives later from the worker thread.
     */
    void addVideoItem(String title, String videoUrl) {
        // Outer container
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(android.view.Gravity.CENTER);
        GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Two tiles share a row: 38dp is taken off before halving, which covers both tiles' 4dp
        // left and right margins (16dp) and 22dp more. At density 2.75 on a 1080px screen, dp(38)
        // is 104 and each tile is (1080 - 104) / 2 = 488px wide.
        int itemWidth = (screenWidth - dp(38)) / 2;
        itemParams.width = itemWidth;
        itemParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
        itemParams.setMargins(dp(4), dp(4), dp(4), dp(12));
        item.setLayoutParams(itemParams);

        // Thumbnail container
        android.widget.FrameLayout thumbnailFrame = new android.widget.FrameLayout(this);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(130));
        thumbnailFrame.setLayoutParams(frameParams);

        // Thumbnail image
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundResource(R.drawable.custom_input);
        thumbnailFrame.addView(thumb);

        // Play button on top
        ImageView playBtn = new ImageView(this);
        playBtn.setImageResource(R.drawable.playvideo);
        playBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        android.widget.FrameLayout.LayoutParams playParams = new android.widget.FrameLayout.LayoutParams(dp(60), dp(60),
                android.view.Gravity.CENTER);
        playBtn.setLayoutParams(playParams);
        thumbnailFrame.addView(playBtn);

        item.addView(thumbnailFrame);

        // Title below thumbnail
        TextView txtTitle = new TextView(this);
        txtTitle.setText(title);
        txtTitle.setTextColor(getResources().getColor(R.color.Black));
        txtTitle.setTextSize(13f);
        txtTitle.setGravity(android.view.Gravity.CENTER);
        txtTitle.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(dp(2), dp(6), dp(2), 0);
        txtTitle.setLayoutParams(titleParams);
        item.addView(txtTitle);

        videoGrid.addView(item);

        // Load thumbnail from video
        loadVideoThumbnail(thumb, videoUrl);

        // Click to open player
        item.setOnClickListener(v -> {
            Intent intent = new Intent(this, InstructionVideoPlayer.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("title", title);
            startActivity(intent);
        });
    }

    /**
     * Runs on a new thread per tile, since it may read files, download a whole video and decode a
     * frame. Every change to imageView is posted back with runOnUiThread. Any exception, including
     * a failed connection, is only logged, and the tile is left without a thumbnail.
     */
    void loadVideoThumbnail(ImageView imageView, String videoUrl) {
        new Thread(() -> {
            // Cache file names come from the URL's hash in hex, so the same URL always maps to the
            // same files, and two URLs with equal hashes would share them.
            try {
                // Cache thumbnail as file
                String thumbFileName = "thumb_" + Integer.toHexString(videoUrl.hashCode()) + ".jpg";
                java.io.File thumbFile = new java.io.File(getCacheDir(), thumbFileName);

                // If cached thumbnail exists, show it directly
                if (thumbFile.exists()) {
                    Bitmap cached = android.graphics.BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                    // A cached file that fails to decode gives null and falls through to
                    // rebuilding the thumbnail from the video.
                    if (cached != null) {
                        runOnUiThread(() -> {
                            imageView.setImageBitmap(cached);
                            // The blur is a render effect on the view and exists only from API 31,
                            // so older devices show the sharp frame.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                imageView.setRenderEffect(RenderEffect.createBlurEffect(12f, 12f, Shader.TileMode.CLAMP));
                        });
                        return;
                    }
                }

                // No cache — download video, then generate thumbnail
                java.io.File videoFile = new java.io.File(getCacheDir(), "video_" + Integer.toHexString(videoUrl.hashCode()) + ".mp4");
                // The video is downloaded only when no complete copy is cached, with 10s to
                // connect and 30s per read. Any status other than 200 ends the attempt without a
                // thumbnail.
                if (!videoFile.exists()) {
                    java.net.URL url = new java.net.URL(videoUrl);
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.connect();
                    if (connection.getResponseCode() != 200) { connection.disconnect(); return; }

                    // Written to a file of its own and moved into place only when complete, so a
                    // download cut off midway is dropped and fetched again on a later load.
                    java.io.File partFile = java.io.File.createTempFile("video_", ".part", getCacheDir());
                    try (java.io.InputStream inputStream = connection.getInputStream();
                         java.io.FileOutputStream fos = new java.io.FileOutputStream(partFile)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = inputStream.read(buf)) != -1) fos.write(buf, 0, len);
                    } catch (java.io.IOException e) {
                        partFile.delete();
                        throw e;
                    } finally {
                        connection.disconnect();
                    }
                    partFile.renameTo(videoFile);
                }

                // Generate thumbnail
                android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                Bitmap frame;
                try {
                    retriever.setDataSource(videoFile.getAbsolutePath());
                    // Takes the frame nearest to one second in (1,000,000 microseconds).
                    // OPTION_CLOSEST asks for that exact time rather than a nearby key frame. The
                    // retriever is released even if setDataSource throws.
                    frame = retriever.getFrameAtTime(1000000, android.media.MediaMetadataRetriever.OPTION_CLOSEST);
                } finally {
                    retriever.release();
                }

                // A null frame writes no cache file, so the next visit tries again from the stored
                // video.
                if (frame != null) {
                    // Save clean frame as cached thumbnail
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(thumbFile);
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();

                    // Show and apply blur
                    runOnUiThread(() -> {
                        imageView.setImageBitmap(frame);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            imageView.setRenderEffect(RenderEffect.createBlurEffect(12f, 12f, Shader.TileMode.CLAMP));
                    });
                }
            } catch (Exception e) {
                log("VIDEO_THUMBNAIL_ERROR", e.toString());
            }
        }).start();
    }

    /**
     * Converts dp to pixels with the display density and truncates: dp(38) at density 2.75 is
     * 104.5, kept as 104.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
