/*
 * Downloads a new APK through DownloadManager and hands it to the package installer. Tapping the
 * update button switches the screen to a downloading state, deletes any earlier file of the same
 * name and queues the download from the stored appUrl, keeping its id in downloadID. A Handler
 * polls that id every second to show progress and, on success, calls installAPK, which looks the
 * file up by the same id. Back presses have no effect on this screen.
 */
package com.synerix.king.Activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.synerix.king.R;

import java.io.File;

public class UpdateActivity extends MainActivity {

    long downloadID;
    private boolean installStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);
        findViewById(R.id.update).setOnClickListener(view -> {
            findViewById(R.id.update).setVisibility(View.GONE);
            LottieAnimationView anim = findViewById(R.id.anim);
            anim.setAnimation("downloading.json");
            anim.playAnimation();
            tv(R.id.title).setText("Downloading Update");
            tv(R.id.subtitle).setText("Please wait while update downloads");
            ProgressBar progressBar = findViewById(R.id.progressbar);
            tv(R.id.progresstext).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // Any earlier copy is removed so the new download is written under the same file name.
            File oldFile = new File(
                    getExternalFilesDir(
                            Environment.DIRECTORY_DOWNLOADS),
                    "uttamking.apk");

            if (oldFile.exists()) {
                oldFile.delete();
            }
            DownloadManager.Request request =
                    new DownloadManager.Request(
                            Uri.parse(getShared("appUrl")));

            request.setTitle("Downloading Update");
            request.setDescription("Please wait...");

            request.setDestinationInExternalFilesDir(this,
                    Environment.DIRECTORY_DOWNLOADS,
                    "uttamking.apk");

            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);

            DownloadManager manager =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            // Kept in a field because installAPK needs the same id later to find the finished
            // file.
            downloadID = manager.enqueue(request);

            Handler handler = new Handler();

            // Poll the download every second to update progress and start the install once done
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);

                    Cursor cursor = manager.query(query);

                    // If the query returns no row, the poll is not posted again, so polling ends
                    // there.
                    if (cursor.moveToFirst()) {

                        int bytes_downloaded =
                                cursor.getInt(cursor.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        int bytes_total =
                                cursor.getInt(cursor.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // The total size can be unknown early in a download, so progress is drawn
                        // only once it is positive.
                        if (bytes_total > 0) {
                            int progress =
                                    (int) ((bytes_downloaded * 100L) / bytes_total);
                            progressBar.setProgress(progress);
                            tv(R.id.progresstext).setText(progress+"%");

                        }

                        int status =
                                cursor.getInt(cursor.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_STATUS));

                        // installStarted makes the install run once; after it is set, nothing
                        // posts the poll again.
                        if (status == DownloadManager.STATUS_SUCCESSFUL
                                && !installStarted) {

                            installStarted = true;

                            new Handler().postDelayed(
                                    () -> installAPK(), 1500);

                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // On failure the update button comes back so the user can start over,
                            // and polling stops.
                            findViewById(R.id.update).setVisibility(View.VISIBLE);
                            sendToast("Download failed");
                        } else {
                            // Pending, running and paused states keep polling every second.
                            handler.postDelayed(this, 1000);
                        }
                    }
                    cursor.close();
                }
            }, 1000);
        });
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(onDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    void installAPK() {

        DownloadManager manager =
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        Uri uri = manager.getUriForDownloadedFile(downloadID);

        if (uri == null) {
            sendToast("Download failed");
            return;
        }

        Intent install = new Intent(Intent.ACTION_VIEW);

        // The APK MIME type lets the system route the content URI to the package installer.
        install.setDataAndType(uri,
                "application/vnd.android.package-archive");

        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the app receiving the intent open the download's content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(install);

        // All of this task's activities are finished once the installer has been launched.
        finishAffinity();
    }
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadComplete);
    }
}
