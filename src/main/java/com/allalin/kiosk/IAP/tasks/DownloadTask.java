/*
 * Downloads one purchased product from the server's "purchase" endpoint on a background thread and
 * stores it in a hidden per-product folder under the kiosk root. Products of type "publication"
 * arrive as a zip and are extracted with a password; other types are kept as a single file.
 * doInBackground drives the flow: it posts a notification, sends the POST, streams the body to
 * disk while calling publishProgress, then hands off to unzipPublication or pdfDownloadDone. Those
 * remove the "downloadfile" marker, write a "<version>.version" file and notify KioskActivity on
 * the UI thread. Failures set success to false and a numeric error_code instead of throwing.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.kits.TwixlZip;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;

/**
 * The Long result is the download time in milliseconds, or null on any failure; each progress
 * update is a pair of a percentage and an operation (0 while downloading, 1 while unzipping).
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {

    private String TAG = "IAP.tasks.DownloadTask";
    /**
     * Minimum number of milliseconds between two progress refreshes of the views and the
     * notification in onProgressUpdate.
     */
    private static final int REFRESH_INTERVAL = 500;
    /**
     * Filled by generateDownloadId with the id sent as "download_id", so callers can read it once
     * the request has been built.
     */
    public String downloadId;
    Product downloadedProduct;
    KioskActivity kioskActivity;
    /**
     * Static, so one value is shared by every DownloadTask instance. 0 means no error, 9 is any
     * exception in the download, 10 is an unzip failure, and 1–5, 12 and 13 come from
     * downloadErrorHandling.
     */
    protected static int error_code;
    protected boolean success = false;
    protected boolean isRunning;

    NotificationManager mNotificationManager;
    /**
     * Random id from 0 to 9,999,999. Every notify call of this task uses it, so they all update
     * one notification, and clearNotifications cancels that same one.
     */
    int mId = (int) (Math.random() * 10000000);
    NotificationCompat.Builder mBuilder;
    /**
     * Time of the last applied progress refresh, compared against REFRESH_INTERVAL to throttle
     * updates.
     */
    Date prevDate;


    public DownloadTask(KioskActivity context, Product productToDownload) {
        this.kioskActivity = context;
        this.downloadedProduct = productToDownload;
    }

    @Override
    protected Long doInBackground(Void... params) {
        // Reset at the start because error_code is static and may still hold a value from an
        // earlier task.
        success = true;
        error_code = 0;
        String url = PlistProperties.getServerUrl() + "purchase";
        // Must run before anything below uses mBuilder or mNotificationManager.
        createNotification();
        try {
            // The leading dot hides the folder; for identifier "abc" this gives "<root>/.abc/".
            File productFolder = new File(KioskLocation.getKioskRootFolder() + "/." + downloadedProduct.getIdentifier() + "/");
            productFolder.mkdirs();

            String path;
            // Only "pdf" is written straight into the publication folder. Every other type gets a
            // .zip path, but only "publication" is extracted further down; any other type goes
            // through pdfDownloadDone with the zip left in place.
            if(downloadedProduct.getFileType().equals("pdf")) {
                path = productFolder.toString()  +"/publication/publication.pdf";
            }else{
                path = productFolder.toString() + "/publication_" + downloadedProduct.getIdentifier() + ".zip";
            }
            String publicationunzippath = productFolder.toString() + "/publication/";
            new File(publicationunzippath).mkdir();
            long startDownloadTime = System.currentTimeMillis();
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Download in progress ...");
            mNotificationManager.notify(mId, mBuilder.build());

            // Marker file telling that the download is in progress; removed once it is done
            new File(publicationunzippath, "downloadfile").createNewFile();

            File downloadRealFile = new File(path);
            downloadRealFile.createNewFile();


            Map<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("uuid", DeviceUtil.getUUID(kioskActivity));
            nameValuePairs.put("id", downloadedProduct.getIdentifier());
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("receipt", "");
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            nameValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            nameValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            nameValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(kioskActivity));
            nameValuePairs.put("os_version", "" + Build.VERSION.SDK_INT);
            nameValuePairs.put("app_version", PlistProperties.getAppVersion());
            nameValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            nameValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            nameValuePairs.put("download_id", generateDownloadId());
            // "%d" needs an integral value; any other type makes format throw, which the outer
            // catch turns into error code 9.
            nameValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(kioskActivity)));
            nameValuePairs.put("screen_width", ReaderApplication.getScreenWidth() + "");
            nameValuePairs.put("screen_height", ReaderApplication.getScreenHeight() + "");
            nameValuePairs.put("supported_formats", "pdf,jpg");

            // The entitlement token is masked in the log
            Map<String, String> nameValuePairsDebug = new HashMap<>(nameValuePairs);
            if (nameValuePairsDebug.get("entitlement_token") != null) {
                nameValuePairsDebug.put("entitlement_token", "***");
            }
            TMLog.i(this.getClass(), "purchase" + nameValuePairsDebug.toString());

            OkHttpClient client = new OkHttpClient();
            Request request = KioskUtil.postRequest(url, nameValuePairs);
            // execute() blocks until the response headers arrive, which is allowed because
            // doInBackground runs off the UI thread.
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                BufferedSource source = body.source();

                // Reading straight into the sink's own buffer and emitting after each chunk writes
                // finished segments to the file without an extra copy array.
                BufferedSink sink = Okio.buffer(Okio.sink(downloadRealFile));
                Buffer sinkBuffer = sink.buffer();

                try {
                    long totalBytesRead = 0;
                    int bufferSize = 8 * 1024;
                    // Each read pulls at most 8 KiB; -1 marks the end of the stream.
                    for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                        sink.emit();
                        totalBytesRead += bytesRead;
                        // An unknown length (-1) shows no progress.
                        if (contentLength <= 0) continue;
                        // Multiplying before dividing, in long arithmetic, keeps the precision.
                        // Example: 500,000 of 2,000,000 bytes gives 25, which becomes 12 for a
                        // publication.
                        int progress = (int) ((totalBytesRead * 100) / contentLength);
                        // Downloading is the first half of the progress for publications, unzipping the second
                        if (downloadedProduct.getFileType().equals("publication")) {
                            progress = (int) (progress * 0.5);
                        }
                        // The second value 0 tells onProgressUpdate that this is the download
                        // phase.
                        publishProgress(progress, 0);
                    }
                    sink.flush();
                } finally {
                    // Closing in finally releases the file and the connection even when a read
                    // fails; that exception still reaches the outer catch as error 9.
                    sink.close();
                    source.close();
                }
                TMLog.diskUsage();
                // Measures only the request and the streaming, not the extraction that follows.
                long elapsedTime = System.currentTimeMillis() - startDownloadTime;

                if (downloadedProduct.getFileType().equals("publication")) {
                    unzipPublication(path, publicationunzippath);
                    // The zip is deleted after the extraction attempt whether it succeeded or not,
                    // because unzipPublication catches its own errors.
                    cleanupZipFile(path);
                } else {
                    pdfDownloadDone(publicationunzippath);
                }
                clearNotifications();
                LocalyticsHelper.tagEvent("DownloadedIssue", downloadedProduct.getIdentifier());
                return elapsedTime;
            } else {
                TMLog.e(getClass(), "Download failed " + response.message());
                // The body is closed so the connection is released even though it is never read.
                response.body().close();
                success = false;
                // Lowercasing with a fixed locale keeps the keyword matching in
                // downloadErrorHandling independent of the device language.
                downloadErrorHandling(response.message().toLowerCase(Locale.ENGLISH));
                clearNotifications();
                return null;
            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Download failed", e);
            success = false;
            error_code = 9;
            clearNotifications();
        }
        return null;
    }

    /**
     * Maps the server message to a code by substring, and the first match wins. For example,
     * "invalid device type" contains "type" and gives 1, not 12.
     */
    private void downloadErrorHandling(String error) {
        TMLog.e(getClass(), error);
        success = false;
        if (error.contains("type")) {
            error_code = 1;
        } else if (error.contains("token")) {
            error_code = 2;
        } else if (error.contains("app_key")) {
            error_code = 3;
        } else if (error.contains("uuid")) {
            error_code = 4;
        } else if (error.contains("os_version")) {
            error_code = 5;
        } else if (error.contains("device")) {
            error_code = 12;
        } else {
            // 13 is the fallback for any message that matches no keyword, including an empty one.
            error_code = 13;
        }
    }

    /**
     * Returns without doing anything when createNotification never ran. Posting "Download
     * complete" and cancelling it right away removes the notification from the shade.
     */
    private void clearNotifications() {
        if (mBuilder == null || mNotificationManager == null) {
            return;
        }
        TMLog.i(getClass(), "Publication: " + this.downloadedProduct.getTitle() + " / Download complete");
        mBuilder.setContentTitle("Publication : " + this.downloadedProduct.getTitle()).setContentText("Download complete.");
        mBuilder.setProgress(0, 0, false);
        mNotificationManager.notify(mId, mBuilder.build());
        mNotificationManager.cancel(mId);
    }

    /**
     * Runs on the background thread. Extraction progress is published with operation 1, using the
     * listener's percentage as given rather than shifting it into the second half.
     */
    private void unzipPublication(String zipPath, String outputFolderPath) {
        TMLog.i(this.getClass(), "Publication: " + this.downloadedProduct.getTitle() + " / Installing the publication...");
        mBuilder.setContentTitle("Publication : " + this.downloadedProduct.getTitle()).setContentText("Installing the publication ...");
        mNotificationManager.notify(mId, mBuilder.build());
        File outputFolder = new File(outputFolderPath);
        outputFolder.mkdirs();
        try {
            // The default password is the SHA-1 of the uppercased app key followed by the Twixl
            // uuid; products with usesCustomStorage use their contentData as the password instead.
            String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
            if(this.downloadedProduct.usesCustomStorage) {
                password = this.downloadedProduct.contentData;
            }
            TwixlZip.extractAllFiles(zipPath, outputFolderPath, password, new TwixlZip.TwixlUnzipProgressListener() {
                @Override
                public void onProgress(int pctDone, int max) {
                    publishProgress(pctDone, 1);
                }
            });

            // Reached only when extraction threw nothing. After a failure the marker file stays
            // and no version file is written.
            unzipDone(outputFolder);
        } catch (Exception e) {
            TMLog.e(this.getClass(), "Unzip failed", e);
            success = false;
            error_code = 10;
        }

        // When the archive contained a single wrapping folder, move its content one level up
        File[] innerFiles = outputFolder.listFiles();
        // By this point unzipDone has added the .version file. Two entries therefore mean the
        // version file plus one extracted entry, and if that entry is a directory, its children
        // are moved one level up.
        if (innerFiles.length == 2) {
            File inner = null;
            for (File f : innerFiles) {
                if (f.isDirectory()) {
                    inner = f;
                    break;
                }
            }

            if (inner != null) {
                for (File f : inner.listFiles()) {
                    try {
                        // true creates the destination if it is missing. A failed move is logged
                        // and the loop goes on with the remaining files.
                        FileUtils.moveToDirectory(f, outputFolder, true);
                    } catch (IOException e) {
                        TMLog.e(this.getClass(), "Move failed", e);
                    }
                }

                // File.delete removes only an empty directory, so the inner folder stays if any of
                // the moves failed.
                inner.delete();
            }
        }
    }

    /**
     * Removing the marker and creating the version file is what marks the publication as
     * installed. This runs on the background thread, so UI work is posted with runOnUiThread.
     */
    private void unzipDone(File outputFolder) {
        try {
            File zipProgressFile = new File(outputFolder, "downloadfile");
            zipProgressFile.delete();
            // For example, version "3" gives a file named "3.version".
            File versionfile = new File(outputFolder, this.downloadedProduct.getVersion() + ".version");
            versionfile.createNewFile();
            if (!success) {
                TMLog.e(this.getClass(), "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code));
                Toast.makeText(this.kioskActivity, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_SHORT).show();
            }

            final ProgressBar pb = getProgressbar();

            // productDownloadCompleted and the adapter refresh touch views, so they must run on
            // the UI thread.
            this.kioskActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                    kioskActivity.productDownloadCompleted(downloadedProduct);
                    if (KioskActivity.adapter != null) {
                        KioskActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same finishing steps as unzipDone for files that are not extracted, without the error toast.
     */
    private void pdfDownloadDone(String publicationFolderPath) {
        try {
            File outputFolder = new File(publicationFolderPath);
            File zipProgressFile = new File(outputFolder, "downloadfile");
            zipProgressFile.delete();
            File versionfile = new File(outputFolder, this.downloadedProduct.getVersion() + ".version");
            versionfile.createNewFile();

            final ProgressBar pb = getProgressbar();
            this.kioskActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                    kioskActivity.productDownloadCompleted(downloadedProduct);
                    if (KioskActivity.adapter != null) {
                        KioskActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification is updated only if it was set up; the zip is deleted either way.
     */
    private void cleanupZipFile(String zipPath) {
        if (mBuilder != null && mNotificationManager != null) {
            TMLog.i(getClass(), "Publication : " + this.downloadedProduct.getTitle() + " / Finishing installation ...");
            mBuilder.setContentTitle("Publication : " + this.downloadedProduct.getTitle()).setContentText("Finishing installation ...");
            mNotificationManager.notify(mId, mBuilder.build());
        }

        File zipFile = new File(zipPath);
        if (zipFile.exists()) {
            zipFile.delete();
        }
    }

    /**
     * Also sets prevDate, so the first progress refresh waits at least REFRESH_INTERVAL after the
     * task starts.
     */
    private void createNotification() {
        prevDate = new Date(System.currentTimeMillis());
        mBuilder = new NotificationCompat.Builder(this.kioskActivity);

        Intent resultIntent = new Intent(this.kioskActivity, KioskActivity.class);
        // Tapping the notification starts KioskActivity in a fresh task, without animation.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pIntent = PendingIntent.getActivity(this.kioskActivity, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pIntent);
        mNotificationManager =
                (NotificationManager) this.kioskActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentTitle("Publication : " + this.downloadedProduct.getTitle()).setContentText("Connecting to the server ...").setSmallIcon(R.drawable.app_icon);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Runs on the UI thread. Updates that arrive within REFRESH_INTERVAL of the last refresh are
     * dropped entirely, so the final percentage may never be shown.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        final int progress = values[0];
        final int max = 100;
        int operation = values[1];
        final Date curDate = new Date(System.currentTimeMillis());

        // Example: with the last refresh at t=1000, an update at 1400 is dropped and one at 1600
        // is applied.
        if (curDate.getTime() - prevDate.getTime() > (REFRESH_INTERVAL)) {
            if (this.kioskActivity != null) {
                FrameLayout root = (FrameLayout) this.kioskActivity.findViewById(R.id.content_frame);
                if (root != null) {
                    // Views are found by tag plus product identifier, so each product's tile in
                    // the content frame is updated separately.
                    LinearLayout llProgressWrapper = (LinearLayout) root.findViewWithTag("progresswrapper" + this.downloadedProduct.getIdentifier());
                    if (llProgressWrapper != null) {
                        if (llProgressWrapper.getVisibility() != View.VISIBLE) {
                            llProgressWrapper.setVisibility(View.VISIBLE);
                        }
                    }
                    ProgressBar pb = (ProgressBar) root.findViewWithTag("progress" + this.downloadedProduct.getIdentifier());
                    if (pb != null) {
                        if (pb.getVisibility() != View.VISIBLE) {
                            pb.setVisibility(View.VISIBLE);
                        }
                        pb.setMax(max);
                        pb.setProgress(progress);
                    }

                    View downloadIcon = root.findViewWithTag("downloadicon" + this.downloadedProduct.getIdentifier());
                    if (downloadIcon != null) {
                        downloadIcon.setVisibility(View.INVISIBLE);
                    }

                    String s = "Downloading";
                    if (operation != 0) {
                        s = "Unzipping";
                    }
                    TextView pubStatus = (TextView) root.findViewWithTag("pubStatus" + this.downloadedProduct.getIdentifier());
                    if (pubStatus != null) {
                        if (pubStatus.getVisibility() != View.VISIBLE) {
                            pubStatus.setVisibility(View.VISIBLE);
                        }
                        pubStatus.setText(s);
                    }
                    TMLog.i(getClass(), "[" + this.downloadedProduct.getIdentifier() + "] " + s + ": " + progress + "%");
                }
            }

            if (mBuilder != null && mNotificationManager != null) {
                // prevDate advances only here. Without a notification builder, every update after
                // the first interval refreshes the views.
                prevDate = curDate;
                mBuilder.setProgress(max, progress, false);
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
    }

    /**
     * Returns null when the activity or content frame is missing or no view carries the tag.
     */
    public ProgressBar getProgressbar() {
        if (this.kioskActivity != null) {
            FrameLayout root = (FrameLayout) this.kioskActivity.findViewById(R.id.content_frame);
            if (root != null) {
                return (ProgressBar) root.findViewWithTag("progress" + this.downloadedProduct.getIdentifier());
            }
        }
        return null;
    }

    /**
     * Each call makes a new random UUID and overwrites downloadId.
     */
    private String generateDownloadId() {
        downloadId = String.valueOf(UUID.randomUUID());
        return downloadId;
    }
}
