/*
 * Shows each banner as a pager page holding either an image loaded with Glide or a muted video,
 * chosen by whether the file name ends in ".mp4". instantiateItem records each video page's
 * VideoView by position, and that page's prepared callback later adds its MediaPlayer and marks it
 * ready. setActivePosition uses those maps to pause and rewind every other video, re-mute, and
 * start the active one if it is ready; if not, the prepared callback starts it once it is. One
 * mute flag is shared by all pages, and destroyItem stops playback and drops the position from all
 * three maps.
 */
package com.synerix.king.Adapters;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.synerix.king.Activities.MainActivity;
import com.synerix.king.Models.BannersModel;
import com.synerix.king.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdapter extends PagerAdapter {

    public Context context;

    List<BannersModel> data_array;

    public LayoutInflater layoutInflater;

    private VideoListener videoListener;

    /**
     * Holds only pages whose file is an .mp4, keyed by pager position. An entry lives from
     * instantiateItem until destroyItem for that position.
     */
    private final Map<Integer, VideoView> videoViews = new HashMap<>();

    /**
     * A position has an entry only once its video has prepared, because the player is only handed
     * over in the prepared callback.
     */
    private final Map<Integer, MediaPlayer> mediaPlayers = new HashMap<>();

    /**
     * False from setVideoURI until prepared, then true, then false again when the active video
     * completes. startVideoIfReady starts a video only while this is true.
     */
    private final Map<Integer, Boolean> videoPrepared = new HashMap<>();

    /**
     * Starting at 0 lets the first page's video start on its own when prepared, even if
     * setActivePosition is never called.
     */
    private int activePosition = 0;

    /**
     * One flag for every page rather than one per page, so the mute button and each page change
     * act on the same value.
     */
    private boolean isMuted = true;

    public interface VideoListener {
        void onVideoStarted();
        void onVideoCompleted();
    }

    public BannerAdapter(Context context, List<BannersModel> data_array, VideoListener videoListener) {
        this.context = context;
        this.data_array = data_array;
        this.videoListener = videoListener;
    }

    @Override
    public int getCount() {
        return data_array.size();
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Makes position the only playing video. Every other tracked video is paused and rewound to 0,
     * and the active one is muted and its icon reset. It starts at once if prepared; otherwise
     * activePosition now matches, so the prepared callback starts it.
     */
    public void setActivePosition(int position) {

        activePosition = position;

        for (Map.Entry<Integer, VideoView> entry : videoViews.entrySet()) {

            if (entry.getKey() != position) {

                try {
                    entry.getValue().pause();
                    entry.getValue().seekTo(0);
                } catch (Exception ignored) {
                }
            }
        }

        MediaPlayer activePlayer = mediaPlayers.get(position);

        if (activePlayer != null) {

            try {
                activePlayer.setVolume(0f, 0f);
                ((ImageView) ((View) videoViews.get(position).getParent()).findViewById(R.id.btnMute)).setImageResource(R.drawable.volume_off);
            } catch (Exception ignored) {
            }
        }

        isMuted = true;

        startVideoIfReady(position);
    }

    private void startVideoIfReady(int position) {

        VideoView video = videoViews.get(position);

        if (video == null) {
            return;
        }

        Boolean prepared = videoPrepared.get(position);

        // Once the active video completes, this flag is false, so this method leaves that video
        // stopped when its page is selected again.
        if (prepared != null && prepared) {

            try {

                video.requestFocus();

                video.start();

                MediaPlayer mp = mediaPlayers.get(position);

                if (mp != null) {
                    mp.setVolume(0f, 0f);
                }

                isMuted = true;

                if (videoListener != null) {
                    videoListener.onVideoStarted();
                }

                Log.d("VIDEO", "Started position = " + position);

            } catch (Exception e) {
                Log.e("VIDEO", "Start error position=" + position + " error=" + e.getMessage());
            }
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, because the view is added to the pager further down.
        view = layoutInflater.inflate(R.layout.sliding_layout, null);

        TextView txt = view.findViewById(R.id.txt);
        ImageView img = view.findViewById(R.id.img);

        RelativeLayout videoLayout = view.findViewById(R.id.video);
        VideoView video = view.findViewById(R.id.vid);
        ImageView btnMute = view.findViewById(R.id.btnMute);

        try {

            // Text is set only when non-empty. An exception, such as a null text, is ignored and
            // the layout's own text stays.
            if (!data_array.get(position).getText().equals("")) {
                txt.setText(Html.fromHtml(data_array.get(position).getText()));
            }

        } catch (Exception ignored) {
        }

        try {

            String file = data_array.get(position).getImage();
            // Images and videos share the path: the shared "domain" value, then "/admin/slider/",
            // then the file name. The extension check ignores case, so "CLIP.MP4" plays as a
            // video.
            String url = MainActivity.getShared("domain") + "/admin/slider/" + file;

            if (file.toLowerCase().endsWith(".mp4")) {

                img.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);

                // Recorded before preparing, so setActivePosition can pause it even before its
                // player exists.
                videoViews.put(position, video);
                videoPrepared.put(position, false);

                video.setVideoURI(Uri.parse(url));

                video.setOnPreparedListener(mp -> {

                    mediaPlayers.put(position, mp);
                    videoPrepared.put(position, true);

                    mp.setLooping(false);

                    mp.setVolume(0f, 0f);

                    btnMute.setImageResource(R.drawable.volume_off);

                    Log.d("VIDEO", "Prepared position = " + position);

                    // Covers a page that became active while its video was still preparing.
                    if (position == activePosition) {

                        video.requestFocus();
                        video.start();

                        if (videoListener != null) {
                            videoListener.onVideoStarted();
                        }

                        Log.d("VIDEO", "Auto started position = " + position);
                    }
                });

                video.setOnErrorListener((mp, what, extra) -> {

                    Log.e("VIDEO", "Error position=" + position + " what=" + what + " extra=" + extra);

                    return false;
                });

                // Acts only on the active page once its player exists, then flips the shared
                // isMuted flag and the icon together.
                btnMute.setOnClickListener(v -> {

                    MediaPlayer mp = mediaPlayers.get(position);

                    if (mp == null) {
                        return;
                    }

                    if (position != activePosition) {
                        return;
                    }

                    if (isMuted) {

                        mp.setVolume(1f, 1f);

                        btnMute.setImageResource(R.drawable.volume_up);

                        isMuted = false;

                    } else {

                        mp.setVolume(0f, 0f);

                        btnMute.setImageResource(R.drawable.volume_off);

                        isMuted = true;
                    }
                });

                // A completion on a page that is no longer active is ignored. On the active page
                // it clears the ready flag and tells the listener.
                video.setOnCompletionListener(mp -> {

                    if (position == activePosition) {

                        videoPrepared.put(position, false);

                        if (videoListener != null) {
                            videoListener.onVideoCompleted();
                        }

                        Log.d("VIDEO", "Completed position = " + position);
                    }
                });

            } else {

                // Image pages stop the unused VideoView before showing the image, and a failed
                // load shows ic_launcher.
                video.stopPlayback();

                videoLayout.setVisibility(View.GONE);

                img.setVisibility(View.VISIBLE);

                Glide.with(context)
                        .load(url)
                        .error(R.drawable.ic_launcher)
                        .into(img);
            }

        } catch (Exception e) {

            Log.e("VIDEO", "Setup error position=" + position + " error=" + e.getMessage());
        }

        try {

            view.setOnClickListener(v -> {

                try {

                    // Only onclick values beginning with "http" open anything. NEW_TASK on both
                    // intents lets the chooser start from a context that is not an Activity.
                    if (data_array.get(position).getOnclick().startsWith("http")) {

                        Uri uri = Uri.parse(data_array.get(position).getOnclick());

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        viewIntent.setData(uri);

                        Intent chooserIntent = Intent.createChooser(viewIntent, "Open With");

                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(chooserIntent);
                    }

                } catch (Exception e) {

                    Log.e("VOLLEY_ERROR", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
                }
            });

        } catch (Exception ignored) {
        }

        ViewPager vp = (ViewPager) container;

        vp.addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        ViewPager vp = (ViewPager) container;

        View view = (View) object;

        // Stops the video, resets its player and then forgets the position, so setActivePosition
        // no longer touches views that have left the pager.
        VideoView video = videoViews.get(position);

        if (video != null) {

            try {
                video.stopPlayback();
            } catch (Exception ignored) {
            }
        }

        MediaPlayer mp = mediaPlayers.get(position);

        if (mp != null) {

            try {
                mp.reset();
            } catch (Exception ignored) {
            }
        }

        videoViews.remove(position);

        mediaPlayers.remove(position);

        videoPrepared.remove(position);

        vp.removeView(view);
    }
}
