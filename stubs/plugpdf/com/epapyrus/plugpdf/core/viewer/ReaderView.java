// Stand-in for the unavailable PlugPDF SDK: a plain page viewer over pdfbox. It shows the current
// page (or, in BILATERAL_HORIZONTAL mode, the two-page spread holding it) fitted into the view,
// moves with goToPage or a horizontal fling, and reports taps, long presses, double taps and page
// changes to its ReaderListener; a tap on a link annotation goes first to the AnnotEventListener.
// It has no zoom, no search and no editing. Link hit tests assume unrotated pages.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

/**
 * render lays out the spread holding pageIdx with one scale: the page widths plus the gap fill the
 * view's width, and for MINIMUM the tallest page also fits its height. It then centres the pages,
 * draws each into a view-sized bitmap and records its frame. linkAt reverses those frames to turn
 * a touch point into PDF points on each shown page before testing link rectangles. render does
 * nothing until a document is open and the view has a size, so opening a file, resizing and each
 * setter run it again.
 */
public class ReaderView extends ImageView {

    private PDFDocument document;
    private int pageIdx;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
    private BasePlugPDFDisplay.FitType fitType = BasePlugPDFDisplay.FitType.MINIMUM;
    private ReaderListener readerListener;
    private AnnotEventListener annotEventListener;
    // one entry per page on screen: page index, left, top, scale (view pixels per point)
    private float[][] frames;
    private final GestureDetector gestureDetector;

    public ReaderView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // the bitmap is drawn at the view's size, so its pixels are the view's pixels
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                AnnotLink link = linkAt(e.getX(), e.getY());
                if (link != null) {
                    boolean handled = annotEventListener != null && annotEventListener.onTapUp(link);
                    if (!handled && link.getDestination().startsWith("GOTO:")) {
                        goToPage(Integer.parseInt(link.getDestination().substring(5)));
                    }
                }
                if (readerListener != null) readerListener.onSingleTapUp(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (readerListener != null) readerListener.onDoubleTapUp(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                AnnotLink link = linkAt(e.getX(), e.getY());
                if (link != null && annotEventListener != null) annotEventListener.onLongPressDown(link);
                if (readerListener != null) readerListener.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                int[] pages = spread(pageIdx);
                goToPage(velocityX < 0 ? pages[pages.length - 1] + 1 : pages[0] - 1);
                return true;
            }
        });
    }

    public void setFitType(BasePlugPDFDisplay.FitType fitType) {
        this.fitType = fitType;
        render();
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
        render();
    }

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
    }

    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    public void openFile(String path, String password) {
        clear();
        DocumentState.OPEN state = DocumentState.OPEN.SUCCESS;
        try {
            document = new PDFDocument(path, password);
        } catch (InvalidPasswordException e) {
            state = DocumentState.OPEN.WRONG_PASSWD;
        } catch (Exception e) {
            Log.e("ReaderView", "cannot open " + path, e);
            state = DocumentState.OPEN.CORRUPTED;
        }
        pageIdx = 0;
        render();
        final DocumentState.OPEN result = state;
        // reported once the caller has had the chance to set its listener
        post(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) readerListener.onLoadFinish(result);
            }
        });
    }

    public void goToPage(int page) {
        if (page < 0 || page >= pageCount()) return;
        pageIdx = page;
        render();
        if (readerListener != null) readerListener.onGoToPage(pageIdx, pageCount());
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public void clear() {
        if (document != null) {
            try {
                document.release();
            } catch (IOException e) {
                Log.e("ReaderView", "close", e);
            }
        }
        document = null;
        frames = null;
        setImageDrawable(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        render();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private int pageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    // the pages shown together with the given one; with the cover display the first page stands alone
    private int[] spread(int page) {
        if (displayMode != BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL) return new int[]{page};
        boolean cover = PropertyManager.isUseBilateralCoverDisplay();
        int first = cover ? (page == 0 ? 0 : page - (page + 1) % 2) : page - page % 2;
        if ((cover && first == 0) || first + 1 >= pageCount()) return new int[]{first};
        return new int[]{first, first + 1};
    }

    private void render() {
        int w = getWidth(), h = getHeight();
        if (document == null || w == 0 || h == 0 || pageIdx >= pageCount()) return;
        int[] pages = spread(pageIdx);
        int gap = pages.length > 1 ? PropertyManager.getPageGap() : 0;
        float sumW = 0, maxH = 0;
        for (int p : pages) {
            PointF size = document.getPageSize(p);
            sumW += size.x;
            maxH = Math.max(maxH, size.y);
        }
        float scale = (w - gap) / sumW;
        if (fitType == BasePlugPDFDisplay.FitType.MINIMUM) scale = Math.min(scale, h / maxH);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        float left = (w - sumW * scale - gap) / 2;
        frames = new float[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            PointF size = document.getPageSize(pages[i]);
            float top = Math.max(0, (h - size.y * scale) / 2);
            frames[i] = new float[]{pages[i], left, top, scale};
            int x = Math.round(left), y = Math.round(top);
            int pw = Math.min(Math.round(size.x * scale), w - x), ph = Math.min(Math.round(size.y * scale), h - y);
            try {
                Bitmap page = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                document.drawPage(pages[i], page, Math.round(size.x * scale), Math.round(size.y * scale), 0, 0, pw, ph, 255);
                int[] pixels = new int[pw * ph];
                page.getPixels(pixels, 0, pw, 0, 0, pw, ph);
                bitmap.setPixels(pixels, 0, pw, x, y, pw, ph);
            } catch (IOException e) {
                Log.e("ReaderView", "cannot draw page " + pages[i], e);
            }
            left += size.x * scale + gap;
        }
        setImageBitmap(bitmap);
    }

    private AnnotLink linkAt(float x, float y) {
        if (frames == null) return null;
        for (float[] f : frames) {
            PDPage page = document.getDocument().getPage((int) f[0]);
            PDRectangle box = page.getCropBox();
            float px = box.getLowerLeftX() + (x - f[1]) / f[3];
            float py = box.getUpperRightY() - (y - f[2]) / f[3];
            try {
                for (PDAnnotation annot : page.getAnnotations()) {
                    if (annot instanceof PDAnnotationLink && annot.getRectangle() != null && annot.getRectangle().contains(px, py)) {
                        String destination = destination((PDAnnotationLink) annot);
                        if (destination != null) return new AnnotLink(destination);
                    }
                }
            } catch (IOException e) {
                Log.e("ReaderView", "cannot read the links of page " + (int) f[0], e);
            }
        }
        return null;
    }

    private String destination(PDAnnotationLink link) throws IOException {
        PDAction action = link.getAction();
        if (action instanceof PDActionURI) return "URI:" + ((PDActionURI) action).getURI();
        PDDestination dest = link.getDestination();
        if (dest == null && action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
        if (dest instanceof PDNamedDestination) dest = document.getDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        if (dest instanceof PDPageDestination) return "GOTO:" + ((PDPageDestination) dest).retrievePageNumber();
        return null;
    }
}
