/*
 * Renders one page of a publication PDF in the background and hands the bitmap to the parent
 * task's onPostExecute, which shows it in the target.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.epapyrus.plugpdf.core.PDFDocument;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

/**
 * Renders one page of a PDF of the publication off the main thread at w x h pixels and shows it
 * in the target; with fill, the image is stretched over the whole view.
 */
public class DrawableLoadImageFromPdfWorkerTask extends DrawableLoadImageWorkerTask {

    public DrawableLoadImageFromPdfWorkerTask(ImageView target, int pageIndex, int w, int h, boolean fill) {
        super(target, pageIndex, w, h, fill);
    }

    @Override
    protected Drawable doInBackground(String... urls) {
        try {
            // The PDF is read whole into memory, as PDFDocument is built from bytes here;
            // pageIndex is passed to TMFile.open as well.
            InputStream in = TMFile.open(urls[0], pageIndex, w, h, false);
            byte[] bytes = IOUtils.toByteArray(in);
            in.close();
            PDFDocument doc = new PDFDocument(bytes, bytes.length, "");
            // At least 1 x 1, so a zero size still makes a bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            doc.drawPage(pageIndex, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), 255.0);
            // Released before returning; only the bitmap is kept.
            doc.release();
            return new BitmapDrawable(null, bitmap);
        } catch (Exception e) {
            TMLog.e(getClass(), "Failed to render " + urls[0], e);
            // A null result leaves the target as it was.
            return null;
        }
    }
}
