/*
 * Decides what a tap on a kiosk product does, in a fixed order of checks: wait on or resume a busy
 * download, read, offer an update, download a free issue, report it unavailable, or start a
 * purchase. Running downloads are tracked in a static map keyed by product identifier, shared by
 * every instance. downloadPublication adds an entry before the task starts, isBusyDownloading
 * reads it, and the task's onPostExecute removes it. readPublication opens a PDF viewer when a
 * publication.pdf is present and the general reader otherwise. The online flag given at
 * construction decides whether an outdated copy leads to an update offer.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.amazon.device.iap.model.RequestId;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class DownloadHandler {

    private final String TAG = DownloadHandler.class.getName();

    private boolean mIsOnline;
    KioskActivity kioskActivity;

    /**
     * Public and static, so it lives as long as the process and is shared by every instance.
     */
    public static HashMap<RequestId, Product> amazonRequestMap = new HashMap<>();

    /**
     * A second download of the same product replaces the entry, and each task removes only its own
     * entry.
     */
    private static HashMap<String, AsyncTask> downloadTasks = new HashMap<String, AsyncTask>();

    public DownloadHandler(KioskActivity activity, boolean isOnline) {
        this.kioskActivity = activity;
        mIsOnline = isOnline;
    }


    /**
     * A task that is still PENDING counts as busy as well as a RUNNING one; a FINISHED task or no
     * entry gives false.
     */
    public static boolean isBusyDownloading(String productIdentifier) {
        boolean busyDownloading = false;

        if ((DownloadHandler.downloadTasks != null) && (DownloadHandler.downloadTasks.containsKey(productIdentifier))) {
            AsyncTask task = DownloadHandler.downloadTasks.get(productIdentifier);
            if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
                busyDownloading = true;
            }
        }

        return busyDownloading;
    }

    /**
     * Example: a product downloaded at version 2 whose listed version is 3 opens the update dialog
     * when online and the old copy when offline. A paid product with an empty price string is
     * reported as unavailable rather than bought.
     */
    public void readBuyDownloadItem(Product product, KioskActivity activity) {
        // The file check matters because the static map starts empty again after the process
        // restarts.
        if (isBusyDownloading(product.getIdentifier()) || product.hasDownloadBusyFile()) {

            checkForBusyDownload(product);

        } else if (product.downloaded()) {
            if (product.getVersion().equals(product.getDownloadedPublicationVersion())) {
                readPublication(product);
            } else {
                if (mIsOnline) {
                    updatePublication(product);
                } else {
                    readPublication(product);
                }
            }
        } else if (product.isFree()) {
            downloadPublication(this.kioskActivity, product);
        } else {
            if (product.getPrice().equals("")) {
                this.notAvailablePublication(product);
            } else {
                activity.purchaseProduct(product);
            }
        }
    }

    /**
     * A busy marker whose file is missing (-1) or untouched for more than 5000 ms is taken as
     * stalled, so the download is started again. A file modified more recently, or a download
     * task still running, is left alone.
     */
    private void checkForBusyDownload(Product p) {
        if (isBusyDownloading(p.getIdentifier())) return;

        // The pdf file's timestamp is used for pdf products and the zip file's for every other
        // type. Example: a file modified 3000 ms ago is left alone, one modified 7000 ms ago
        // restarts the download.
        if (p.getFileType().equals("pdf")) {
            if ((p.pdffileLastModified() == -1) || (System.currentTimeMillis() - p.pdffileLastModified() > 5000)) {
                // No file, or one older than 5 seconds: restart the download
                downloadPublication(kioskActivity, p);
            }
        } else {
            if ((p.zipfileLastModified() == -1) || (System.currentTimeMillis() - p.zipfileLastModified() > 5000)) {
                // No file, or one older than 5 seconds: restart the download
                downloadPublication(kioskActivity, p);
            }
        }
    }

    /**
     * The dialog can be cancelled, which neither reads nor downloads anything.
     */
    public void updatePublication(final Product p) {

        AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);

        builder.setMessage(R.string.updatepublicationavailable);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yesupdate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The local copy is removed first, then a fresh download of the same
                        // product starts and the update is logged.
                        p.delete();
                        downloadPublication(DownloadHandler.this.kioskActivity, p);

                        LocalyticsHelper.tagEvent("UpdatedIssue", p.getIdentifier());
                    }
                }
        );
        builder.setNeutralButton(R.string.readcurrentversion,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        readPublication(p);
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void readPublication(Product p) {
        TMLog.i(getClass(), p.toString());
        File pdfpath = new File(KioskLocation.getKioskRootFolder() + "/." + p.getIdentifier() + "/publication/publication.pdf");
        if (pdfpath.exists()) {
            // The password is the SHA-1 hash of the upper-cased app key followed by the Twixl
            // uuid; Locale.ENGLISH keeps the upper-casing the same whatever the device language.
            // Products with custom storage use their contentData instead.
            String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
            if (p.usesCustomStorage) {
                password = p.contentData;
            }
            Intent issuebrowser = new Intent(kioskActivity, PdfActivity.class);
            issuebrowser.putExtra("path", pdfpath.getPath());
            issuebrowser.putExtra("pdfName", p.getTitle());
            issuebrowser.putExtra("pdfPassword", password);
            issuebrowser.putExtra("issueIdentifier", p.identifier);
            LocalyticsHelper.tagEvent("ReadIssue", p.getIdentifier());
            LocalyticsHelper.tagScreen("Publication");
            kioskActivity.startActivity(issuebrowser);
        } else {
            // Without a publication.pdf the general reader opens the product's dot-prefixed
            // folder, and receives a password only when the file type is pdf.
            Intent issuebrowser = new Intent(kioskActivity, TwixlReaderAndroidActivity.class);
            issuebrowser.putExtra("appType", "kiosk");
            issuebrowser.putExtra("appPath", "." + p.identifier);
            issuebrowser.putExtra("showSplash", false);
            issuebrowser.putExtra("productTitle", p.getTitle());
            issuebrowser.putExtra("fileType", p.getFileType());
            if (p.getFileType().equals("pdf")) {
                String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
                if (p.usesCustomStorage) {
                    password = p.contentData;
                }
                issuebrowser.putExtra("filePassword", password);
            }
            issuebrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Both are reset before every reader launch, right before the activity starts.
            ReaderApplication.reset();
            FileLocator.reset();
            LocalyticsHelper.tagEvent("ReadIssue", p.getIdentifier());
            LocalyticsHelper.tagScreen("Publication");
            kioskActivity.startActivity(issuebrowser);
        }
    }

    public void notAvailablePublication(Product p) {

        AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);
        builder.setMessage(R.string.issue_not_available);
        builder.setTitle("Info");
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Static, so it can start a download without a handler instance. The anonymous task reports
     * elapsed time after finishing, frees the product's map entry and refreshes the grid.
     * THREAD_POOL_EXECUTOR lets downloads of several products run side by side instead of one
     * after another.
     */
    public static void downloadPublication(final KioskActivity context, final Product productToDownload) {

        DownloadTask downloadTask = new DownloadTask(context, productToDownload) {
            @Override
            protected void onPreExecute() {
                this.kioskActivity = context;
                this.downloadedProduct = productToDownload;
            }

            @Override
            protected void onPostExecute(Long elapsedTime) {
                // A null elapsed time sends no report; otherwise the download id, time and error
                // code go to the server.
                if (elapsedTime != null) {
                    (new DownloadSpeedReportingTask(this.kioskActivity, this.downloadId, elapsedTime, error_code)).execute();
                }

                // Removing the entry on the main thread is what makes the product stop counting as
                // busy. An entry that a newer task for the product holds stays.
                if (DownloadHandler.downloadTasks.get(this.downloadedProduct.getIdentifier()) == this) {
                    DownloadHandler.downloadTasks.remove(this.downloadedProduct.getIdentifier());
                }
                // The adapter is static and may be null, so the refresh is skipped then.
                if (KioskActivity.adapter != null) {
                    KioskActivity.adapter.notifyDataSetChanged();
                }

            }
        };

        // The entry is stored before execution starts, so isBusyDownloading already returns true
        // while the task is still pending.
        DownloadHandler.downloadTasks.put(productToDownload.getIdentifier(), downloadTask);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
