/*
 * Loads a publication image with TMFile.loadImage in the background and sets it on the target on
 * the main thread. The task is run with the image url as its only parameter.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMFile;

import java.lang.ref.WeakReference;

/**
 * Decodes an image of the publication off the main thread, at about w x h, and shows it in the
 * target; with fill, the image is stretched over the whole view.
 */
public class DrawableLoadImageWorkerTask extends AsyncTask<String, Void, Drawable> {

    /**
     * Weak, so a pending task does not keep a removed view alive; a view that is gone is skipped.
     */
    private final WeakReference<ImageView> target;
    protected final int pageIndex, w, h;
    private final boolean fill;

    public DrawableLoadImageWorkerTask(ImageView target, int pageIndex, int w, int h, boolean fill) {
        this.target = new WeakReference<>(target);
        this.pageIndex = pageIndex;
        this.w = w;
        this.h = h;
        this.fill = fill;
    }

    @Override
    protected Drawable doInBackground(String... urls) {
        // A w and h above 0 subsample the image, as in TMFile.loadImage; the result is null when
        // the image cannot be read.
        return TMFile.loadImage(urls[0], pageIndex, w, h, false);
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        ImageView view = target.get();
        if (view != null && drawable != null) {
            // FIT_XY stretches the image over the view and ignores its aspect.
            if (fill) view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageDrawable(drawable);
        }
    }
}
