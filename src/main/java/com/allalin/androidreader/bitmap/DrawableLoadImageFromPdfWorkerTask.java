package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.epapyrus.plugpdf.core.PDFDocument;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Renders one page of a PDF of the publication off the main thread at w x h pixels and shows it
 * in the target; with fill, the image is stretched over the whole view.
 */
public class DrawableLoadImageFromPdfWorkerTask extends AsyncTask<String, Void, Drawable> {

    private final WeakReference<ImageView> target;
    private final int pageIndex, w, h;
    private final boolean fill;

    public DrawableLoadImageFromPdfWorkerTask(ImageView target, int pageIndex, int w, int h, boolean fill) {
        this.target = new WeakReference<>(target);
        this.pageIndex = pageIndex;
        this.w = w;
        this.h = h;
        this.fill = fill;
    }

    @Override
    protected Drawable doInBackground(String... urls) {
        try {
            InputStream in = TMFile.open(urls[0], pageIndex, w, h, false);
            byte[] bytes = IOUtils.toByteArray(in);
            in.close();
            PDFDocument doc = new PDFDocument(bytes, bytes.length, "");
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            doc.drawPage(pageIndex, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), 255.0);
            doc.release();
            return new BitmapDrawable(null, bitmap);
        } catch (Exception e) {
            TMLog.e(getClass(), "Failed to render " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        ImageView view = target.get();
        if (view != null && drawable != null) {
            if (fill) view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageDrawable(drawable);
        }
    }
}
