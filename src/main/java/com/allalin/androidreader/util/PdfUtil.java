package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.allalin.allalin.Allalin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfUtil {

    // Description: Handle clicking on PDF, download in background and launch PDF Viewer

    public static void handlePdf(TwixlReaderAndroidActivity activity, String url) {

	    TMLog.ed(PdfUtil.class,"handlePdf");

        Uri parsedUrl = Uri.parse(url);

	    if (TwixlElement.isValidWebUrl(url) && !parsedUrl.getScheme().equalsIgnoreCase("file")) {

		    /* ** Load PDF - download it from server and save locally  ** */

		    String pdfFileName = Allalin.fileBaseName(url);
		    File pdfFile = FileLocator.getPathForPdf(pdfFileName);
		    // The running check must win over the file check. DownloadPdfTask creates the
		    // destination file before downloading, so an existing file alone does not mean it is
		    // complete.
		    boolean downloadTaskIsRunning = DownloadPdfTask.tasksRunning(url);

		    if (pdfFile.exists() && !downloadTaskIsRunning) {
			    // PDF file was already downloaded, launch the file with PDF viewer
			    ActivityLauncher.launchPdfViewer(activity, pdfFile);

		    } else if (downloadTaskIsRunning) {
			    // There is a download running, just skip this one
			    Toast.makeText(activity, activity.getString(R.string.pdfDownloadBusy), Toast.LENGTH_SHORT).show();

		    } else {
			    // PDF file needs to be downloaded in background first
			    activity.launchBarDialog();

			    // The bar dialog is launched first so that progress updates have somewhere to go.
			    // executeToPool registers the URL, so a second click lands in the busy branch.
			    DownloadPdfTask downloadPdfTask = new DownloadPdfTask(activity, url);
			    downloadPdfTask.executeToPool();
			    Toast.makeText(activity, activity.getString(R.string.pdfDownloadStarted), Toast.LENGTH_SHORT).show();
		    }

        } else {
		    // In magazine apps a bundled PDF is copied out of the assets once, and the copy is
		    // reused afterwards.
		    if (ReaderApplication.appType == Publication.Type.magazine) {

			    String pdfFileName = Allalin.fileBaseName(url);
			    File pdfFile = FileLocator.getPathForPdf(pdfFileName);

			    if (pdfFile.exists()) {
				    ActivityLauncher.launchPdfViewer(activity, pdfFile);
			    } else {
				    // The URL points to a PDF included in the Mobius source assets (inside APK)
				    // We should copy the PDF file to destination folder
				    File pdfFolder = FileLocator.getPdfPath();
				    pdfFolder.mkdirs();

				    // open the file and stream it to local  destination
				    AssetManager assetManager = activity.getAssets();

				    try {
					    try (InputStream in = assetManager.open("magazine/" + url.replace("webresource://", "WebResources/").replace("file:///android_asset/magazine/", ""));
					         OutputStream out = new FileOutputStream(pdfFile)) {

						    byte[] buffer = new byte[1024];
						    int read;
						    while ((read = in.read(buffer)) != -1) {
							    out.write(buffer, 0, read);
						    }
					    }
					    // The viewer is launched only after both streams are closed. On any
					    // exception the error is logged, the partial copy is removed so a later
					    // click copies it again, and no viewer opens.
					    ActivityLauncher.launchPdfViewer(activity, pdfFile);
				    } catch (Exception e) {
					    pdfFile.delete();
					    Log.e("tag", "Could not copy the PDF " + url, e);
				    }

			    }
		    } else {
			    // This is not a magazine the file may be on the server still or in a folder, so let the Pdf Viewer do it
			    ActivityLauncher.launchPdfViewer(activity, url);
		    }
        }
    }

}
