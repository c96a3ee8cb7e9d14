/*
 * Maps the reader's url strings to files, using the static publicationFolder that the reader sets
 * and reset() clears.
 */
package com.allalin.androidreader;

import android.content.Context;

import java.io.File;

/**
 * Finds files: "" is the kiosk's root folder, any other url is resolved against the folder of
 * the publication that is open.
 */
public class FileLocator {

    // set by the reader when it opens a publication from files
    static File publicationFolder;

    public static File getPathForUrl(String url, Context ctx, int pageIndex, int w, int h, boolean thumbnail) {
        if (ctx == null) ctx = ReaderApplication.getAppContext();
        if (url == null || url.equals("")) return ctx.getFilesDir();
        if (url.startsWith("file://")) url = url.substring(7);
        if (url.startsWith("/")) return new File(url);
        return new File(publicationFolder != null ? publicationFolder : ctx.getFilesDir(), url);
    }

    public static File getPdfPath() {
        return new File(ReaderApplication.getAppContext().getFilesDir(), "pdf");
    }

    public static File getPathForPdf(String fileName) {
        return new File(getPdfPath(), fileName);
    }

    public static void reset() {
        publicationFolder = null;
    }
}
