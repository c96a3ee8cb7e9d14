/*
 * Places itself at the scrollable's scaled rectangle and shows its content, scaled from its
 * top-left corner by zoom and moved by translation. A ScaleGestureDetector changes the zoom around
 * the fingers and a GestureDetector pans. Both feed moveTo, which keeps the content covering the
 * window. Touches are taken from the content only once a pan or zoom starts, so taps still reach
 * the content's own elements.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.model.Scrollable;

/**
 * A scrollable whose content pans in both directions and zooms with two fingers, from the
 * smallest zoom that still fills the window up to 3 times. It places itself on the page.
 */
public class ScrollableZoomView extends FrameLayout {

    private static final float MAX_ZOOM = 3f;

    private PageInteractiveContent content;
    private int viewW, viewH, contentW, contentH;
    /**
     * zoom is the content's current scale and minZoom the smallest one allowed.
     */
    private float zoom = 1f, minZoom;
    private boolean dragging;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;

    public ScrollableZoomView(TwixlReaderAndroidActivity activity, Scrollable s) {
        super(activity);
        viewW = s.getScaledW();
        viewH = s.getScaledH();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewW, viewH);
        lp.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
        setLayoutParams(lp);

        content = ScrollableView.createContent(activity, s);
        contentW = content.getLayoutParams().width;
        contentH = content.getLayoutParams().height;
        addView(content);
        // With the pivot at 0,0 the translation is where the content's top-left corner sits.
        content.setPivotX(0);
        content.setPivotY(0);
        // The smallest zoom at which the content still covers the window on both axes, never above
        // 1: a 400 x 300 view on 800 x 400 content gives max(0.5, 0.75) = 0.75, so the content
        // shows at 600 x 300.
        minZoom = Math.min(1f, Math.max(viewW / (float) contentW, viewH / (float) contentH));
        // Starts with the content's offset in view, made negative and scaled, then clamped by
        // moveTo.
        moveTo((float) (-s.getContentX() * ReaderApplication.scale), (float) (-s.getContentY() * ReaderApplication.scale));

        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The zoom stays between minZoom and 3.
                float z = Math.max(minZoom, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
                float f = z / zoom;
                zoom = z;
                content.setScaleX(zoom);
                content.setScaleY(zoom);
                // Keeps the point under the fingers in place: with focus 100, translation -50 and
                // the zoom doubled, the new translation is 100 - 150 * 2 = -200.
                moveTo(d.getFocusX() - (d.getFocusX() - content.getTranslationX()) * f,
                        d.getFocusY() - (d.getFocusY() - content.getTranslationY()) * f);
                startDrag();
                return true;
            }
        });
        panDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the previous position minus the current one, so subtracting them
                // moves the content with the finger.
                moveTo(content.getTranslationX() - dx, content.getTranslationY() - dy);
                startDrag();
                return true;
            }
        });
    }

    // keeps the window inside the (zoomed) content
    private void moveTo(float x, float y) {
        // The translation stays between the window width minus the zoomed width and 0: a 400 wide
        // view on 800 of content at zoom 1 allows -400 to 0, and content narrower than the view
        // stays at 0.
        content.setTranslationX(Math.max(Math.min(0, viewW - contentW * zoom), Math.min(0, x)));
        content.setTranslationY(Math.max(Math.min(0, viewH - contentH * zoom), Math.min(0, y)));
    }

    private void startDrag() {
        dragging = true;
        // From here on the parents keep out of this gesture, so the page does not scroll with it.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each new gesture starts undecided, so a tap passes on to the content.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) dragging = false;
        scaleDetector.onTouchEvent(ev);
        panDetector.onTouchEvent(ev);
        // Once this is true, the gesture's later events come to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        panDetector.onTouchEvent(ev);
        // Always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    public void runAutoPlay() {
        content.runAutoPlay(false);
    }

    public void stopAutoPlay() {
        content.stopAutoPlay();
    }

    public void stopMovieBecauseSoundStarted(int movieId) {
        content.stopMovieBecauseSoundStarted(movieId);
    }

    public void cleanUp() {
        content.cleanUp();
        content.setBackground(null);
    }
}
