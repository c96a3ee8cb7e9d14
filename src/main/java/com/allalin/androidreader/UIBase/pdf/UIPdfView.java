/*
 * Opens a PDF with PDFDocument, from the assets as bytes or from a file path, and renders every
 * page into a bitmap stacked in a vertical LinearLayout inside this ScrollView. Rendering happens
 * in onSizeChanged, once the width is known, and again whenever the width changes. clear() empties
 * the pages and releases the document, after which nothing is rendered.
 */
package com.allalin.androidreader.UIBase.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.epapyrus.plugpdf.core.PDFDocument;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

/**
 * A web viewer showing a PDF: its pages one below the other at the view's width. A path under
 * "/android_asset/" is read from the assets.
 */
public class UIPdfView extends ScrollView {

    private static final String ASSETS = "/android_asset/";

    private PDFDocument doc;
    private LinearLayout pages;

    public UIPdfView(TwixlReaderAndroidActivity activity, String path, String password) {
        super(activity);
        pages = new LinearLayout(activity);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
        try {
            if (path.startsWith(ASSETS)) {
                InputStream in = activity.getAssets().open(path.substring(ASSETS.length()));
                byte[] bytes = IOUtils.toByteArray(in);
                in.close();
                // The asset is read whole into memory, since the document is built from bytes
                // here.
                doc = new PDFDocument(bytes, bytes.length, password);
            } else {
                doc = new PDFDocument(path, password);
            }
        } catch (Exception e) {
            // doc stays null, so onSizeChanged shows no pages.
            TMLog.e(getClass(), "Cannot open " + path, e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change of height alone keeps the pages already drawn; a width of 0 comes before
        // layout.
        if (doc == null || w == 0 || w == oldw) return;
        pages.removeAllViews();
        for (int i = 0; i < doc.getPageCount(); i++) {
            PointF size = doc.getPageSize(i);
            // The height keeps the page's aspect: a 612 x 792 page at w 1080 gives 1080 * 792 /
            // 612 = 1397.6, so 1398, and never less than 1.
            int ph = Math.max(1, Math.round(w * size.y / size.x));
            Bitmap bitmap = Bitmap.createBitmap(w, ph, Bitmap.Config.ARGB_8888);
            try {
                // A page that fails to draw stays as a blank bitmap in its slot.
                doc.drawPage(i, bitmap, w, ph, 0, 0, w, ph, 255.0);
            } catch (Exception e) {
                TMLog.e(getClass(), "Cannot draw page " + i, e);
            }
            ImageView page = new ImageView(getContext());
            page.setImageBitmap(bitmap);
            pages.addView(page, new LinearLayout.LayoutParams(w, ph));
        }
    }

    public void clear() {
        pages.removeAllViews();
        try {
            // Released only once; setting doc to null afterwards also stops later re-renders.
            if (doc != null && !doc.wasReleased()) doc.release();
        } catch (Exception e) {
            TMLog.e(getClass(), "release", e);
        }
        doc = null;
    }
}
