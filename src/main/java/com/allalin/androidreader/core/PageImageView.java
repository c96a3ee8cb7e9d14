/*
 * Shows one page of a publication as an image and loads that image off the main thread. render
 * picks a path from the page's full path: a name ending in .pdf is drawn into a bitmap by the PDF
 * library in a background task, and any other name is turned into a file URL in a background task
 * and handed to Picasso. Each path sets imageLoaded only once the image is on screen, and then
 * tells the listener. Calling render on a view that is already loaded only calls the listener.
 * reset clears the image and the flag and cancels the task for this page type, so the next render
 * loads again.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.allalin.Allalin;

import java.io.File;
import java.io.InputStream;

public class PageImageView extends AppCompatImageView {

    private Page page;

    /**
     * Task for non-PDF pages: it only works out the image URL, and Picasso does the actual
     * loading.
     */
    private AsyncTask<Void, Void, String> asyncTask;

    /**
     * Task for PDF pages: it returns the drawn bitmap, or null when nothing could be drawn.
     */
    private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;

    /**
     * Set on the main thread only after an image is shown; reset clears it, and render checks it
     * to skip work.
     */
    private boolean imageLoaded;

    public PageImageView(Context context, Page page) {
        super(context);
        this.page = page;
        // No offscreen layer is used, so the view draws straight into the window instead of into a
        // separate buffer.
        setLayerType(View.LAYER_TYPE_NONE, null);


    }

    public void render(final ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "render");
        if (!isImageLoaded()) {

            // The .pdf suffix of the full path is the only thing that picks the renderer, and
            // reset uses the same test to choose which task to cancel.
            if (page.getFull().endsWith(".pdf")) {
                asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                            imageLoaded = true;
                            if (articleLoadingListener != null) {
                                articleLoadingListener.articleLoaded();
                            }
                        }
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        String url = page.getFull();

                        // render the PDF page at the scaled page size
                        int pageNum = Integer.parseInt(page.getNumber()) - 1;
                        // The size is the page size times the app scale, with the fraction
                        // truncated by the cast: width 768 at scale 1.5 gives 1152 pixels.
                        int pdfWidth = (int) (page.getWidth()* ReaderApplication.scale);
                        int pdfHeight = (int) (page.getHeight()* ReaderApplication.scale);
                        // The lookup gets the 0-based page index, so page "3" gives 2, plus the
                        // scaled size. The magazine branch below reads from assets and does not
                        // use this file.
                        File file = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageNum, pdfWidth, pdfHeight, false);

                        Bitmap bitmap = null;

                        double colshade = 255.0;

                        try {
                            // Magazine publications ship their PDFs in the app's assets under
                            // magazine/, while every other type reads the local file located
                            // above.
                            if (ReaderApplication.appType == Publication.Type.magazine) {
                                String assetfile = "magazine/" + url;
                                AssetManager assetmanager = ReaderApplication.readeractivity.getResources().getAssets();
                                final InputStream inputStream = assetmanager.open(assetfile);
                                // The buffer is sized from available(), and a size of 0 skips
                                // drawing, so bitmap stays null.
                                final int read = inputStream.available();

                                if (read > 0) {
                                    final byte[] bytes = new byte[read];
                                    inputStream.read(bytes);
                                    inputStream.close();

                                    TMLog.i(PageImageView.class, "Rendering PDF file: " + "<assets>/" + assetfile);
                                    // The bitmap is allocated at the scaled size and drawPage
                                    // fills all of it from 0,0. At 1152 by 1536 pixels and 4 bytes
                                    // each for ARGB_8888, that is about 7 MB per page.
                                    bitmap = Bitmap.createBitmap(pdfWidth, pdfHeight, Bitmap.Config.ARGB_8888);
                                    PDFDocument pdfDoc = new PDFDocument(bytes, bytes.length, "");
                                    try {
                                        pdfDoc.drawPage(pageNum, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), colshade);
                                    } finally {
                                        // The document is needed only for this one page, so it is
                                        // released before the bitmap is returned, drawn or not.
                                        if (pdfDoc != null && !pdfDoc.wasReleased()) {
                                            TMLog.i(PageImageView.class, "Releasing PDF file: " + "<assets>/" + assetfile);
                                            pdfDoc.release();
                                        }
                                    }
                                }
                            } else {
                                // If the local file is missing, null is returned and the page
                                // stays unloaded, so a later render can try again.
                                if (file.exists()) {

                                    final byte[] bytes = Allalin.readFileAsBytes(file.getAbsolutePath());

                                    TMLog.i(PageImageView.class, "Rendering PDF file: " + file.toString());
                                    bitmap = Bitmap.createBitmap(pdfWidth, pdfHeight, Bitmap.Config.ARGB_8888);
                                    PDFDocument pdfDoc = new PDFDocument(bytes, bytes.length, "");
                                    try {
                                        pdfDoc.drawPage(pageNum, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), colshade);
                                    } finally {
                                        if (pdfDoc != null && !pdfDoc.wasReleased()) {
                                            TMLog.i(PageImageView.class, "Releasing PDF file: " + file.toString());
                                            pdfDoc.release();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception from opening, reading or drawing is logged here and
                            // turns into a null result.
                            TMLog.e(PageImageView.class, "Failed to read: " + "<assets>/" + url, ex);
                            // a page that could not be drawn stays unloaded, not blank
                            bitmap = null;
                        }

                        return bitmap;
                    }
                }.execute();
            } else {
                // Only the URL is worked out off the main thread, because Picasso loads and
                // decodes the image itself.
                asyncTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPostExecute(final String imageUrl) {
                        try {
                            // Any earlier Picasso request aimed at this view is cancelled first,
                            // so a late result cannot replace this page's image.
                            Picasso.with(getContext()).cancelRequest(PageImageView.this);
                            Picasso.with(getContext())
                                    .load(imageUrl)
                                    .into(PageImageView.this, new Callback() {

                                        @Override
                                        public void onSuccess() {
                                            imageLoaded = true;
                                            // The background is removed only after the image has
                                            // arrived.
                                            setBackgroundResource(0);
                                            if (articleLoadingListener != null) {
                                                articleLoadingListener.articleLoaded();
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            // On error the flag stays false and the listener is
                                            // not told, so a later render tries again.
                                            TMLog.e(getClass(), "Failed to load: " + imageUrl);
                                        }
                                    });
                        } catch (Exception e) {
                            TMLog.ed(getClass(), "something wrong when rendering the image");
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String imageUrl;


                        if (ReaderApplication.appType == Publication.Type.magazine && !page.getFull().endsWith(".pdf")) {
                            imageUrl = "file:///android_asset/magazine/" + page.getFull();
                        } else {
                            File file = FileLocator.getPathForUrl(page.getFull(), ReaderApplication.readeractivity,
                                    Integer.parseInt(page.getNumber()) - 1, (int) (page.getWidth()* ReaderApplication.scale), (int) (page.getHeight()* ReaderApplication.scale), false);
                            imageUrl = "file:///" + file.toString();
                        }
                        return imageUrl;

                    }
                }.execute();
            }
        } else {
            // The page is already loaded, so the listener is called at once, on the caller's
            // thread, with no task started.
            if (articleLoadingListener != null) {
                articleLoadingListener.articleLoaded();
            }
        }
    }

    public Page getPage() {
        return page;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    /**
     * Clears the flag and the image first, then cancels this page type's task with interruption. A
     * cancelled AsyncTask does not reach onPostExecute, so it cannot set an image after reset.
     */
    public void reset() {
        TMLog.ed(getClass(), "reset");
        imageLoaded = false;
        setImageBitmap(null);
        if (page.getFull().endsWith(".pdf")) {
            if (asyncBitmapTask != null) {
                asyncBitmapTask.cancel(true);
                asyncBitmapTask = null;
            }

        } else {
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
            }

            // Picasso's pending request for this view is also cancelled, because the URL task may
            // already have handed its URL over.
            Picasso.with(getContext()).cancelRequest(this);
        }
    }

    /**
     * Called on the main thread once the page image is shown, or at once by render if it already
     * was.
     */
    public interface ArticleLoadingListener {
        void articleLoaded();
    }
}
