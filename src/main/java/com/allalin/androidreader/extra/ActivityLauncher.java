/*
 * Starts the activities the reader hands work off to: PdfActivity for a PDF file, the browser for
 * a url and the dialer for a phone number.
 */
package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.pdf.PdfActivity;

import java.io.File;

public class ActivityLauncher {

    // opens a PDF file in PdfActivity; a null file (a download that failed early) opens nothing
    public static void launchPdfViewer(Activity activity, File pdf) {
        if (pdf == null) return;
        Intent intent = new Intent(activity, PdfActivity.class);
        // PdfActivity is given these extras; the password is always empty here.
        intent.putExtra("path", pdf.getPath());
        intent.putExtra("pdfName", pdf.getName());
        intent.putExtra("pdfPassword", "");
        activity.startActivity(intent);
    }

    // a file:// url, an absolute path or a url inside the current publication
    public static void launchPdfViewer(Activity activity, String url) {
        // FileLocator turns the url into a file, which is then opened as above.
        launchPdfViewer(activity, FileLocator.getPathForUrl(url, activity, 0, 0, 0, false));
    }

    public static void launchBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // "tel:" and "callto:" urls open the dialer on the number
    public static void launchCall(Activity activity, String url) {
        String number = Uri.parse(url).getSchemeSpecificPart().replaceFirst("^//", "");
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
