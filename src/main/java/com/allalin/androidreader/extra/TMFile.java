/*
 * Gives access to the publication's files: a url for a PDF view, an input stream, and a decoded,
 * subsampled image. A magazine app reads them from the assets under "magazine/". Otherwise
 * FileLocator maps the url to a file, with the page index, size and thumbnail flag passed along.
 */
package com.allalin.androidreader.extra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TwixlElement;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the publication's files: from the assets under "magazine/" in a magazine app, else
 * through FileLocator.
 */
public class TMFile {

    /**
     * The url a PDF view opens: a web PDF is looked for where PdfUtil downloads it, a bundled one
     * in the assets, any other in the publication's folder.
     */
    public static String getPdfviewUrl(String url) {
        if (TwixlElement.isValidWebUrl(url)) {
            // Only the last path segment names the local file: a url ending in /docs/guide.pdf
            // looks for guide.pdf.
            return Uri.fromFile(FileLocator.getPathForPdf(Uri.parse(url).getLastPathSegment())).toString();
        }
        if (ReaderApplication.appType == Publication.Type.magazine) {
            return "file:///android_asset/magazine/" + url;
        }
        return Uri.fromFile(FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, 0, 0, false)).toString();
    }

    public static InputStream open(String url, int pageIndex, int w, int h, boolean thumbnail) throws Exception {
        if (ReaderApplication.appType == Publication.Type.magazine) {
            // In a magazine app pageIndex, w, h and thumbnail are not used.
            return ReaderApplication.getAppContext().getAssets().open("magazine/" + url);
        }
        return new FileInputStream(FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageIndex, w, h, thumbnail));
    }

    /**
     * Decodes an image of the publication; with w and h above 0 it is subsampled to about that
     * size. Null when it cannot be read.
     */
    public static Drawable loadImage(String url, int pageIndex, int w, int h, boolean thumbnail) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (w > 0 && h > 0) {
                // The first pass reads only the image's size; the stream is then opened again for
                // the real decode, since the first one is used up.
                options.inJustDecodeBounds = true;
                InputStream in = open(url, pageIndex, w, h, thumbnail);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                options.inJustDecodeBounds = false;
                int sample = 1;
                while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) sample *= 2;
                options.inSampleSize = sample;
            }
            InputStream in = open(url, pageIndex, w, h, thumbnail);
            // Without w and h the options stay at their defaults and the image decodes at full
            // size.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Null when the data is not an image that BitmapFactory can decode.
            if (bitmap == null) return null;
            return new BitmapDrawable(ReaderApplication.getAppContext().getResources(), bitmap);
        } catch (Exception e) {
            TMLog.e(TMFile.class, "loadImage " + url, e);
            return null;
        }
    }
}
