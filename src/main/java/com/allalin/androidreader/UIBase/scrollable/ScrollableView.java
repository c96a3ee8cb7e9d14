/*
 * Puts a scrollable's content into a vertical ScrollView and forwards autoplay, movie stopping and
 * cleanup to it. createContent also builds that content for the horizontal and zoom views.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.model.Scrollable;

/**
 * A scrollable whose content scrolls vertically.
 */
public class ScrollableView extends ScrollView {

    private PageInteractiveContent content;

    public ScrollableView(TwixlReaderAndroidActivity activity, Scrollable s) {
        super(activity);
        content = createContent(activity, s);
        addView(content);
    }

    /**
     * The scrolled content: the content image with the content's own elements on it, at the
     * content's scaled size.
     */
    static PageInteractiveContent createContent(TwixlReaderAndroidActivity activity, Scrollable s) {
        // Content size in pixels: a content 2048 wide at a scale of 0.5 gives 1024.
        int w = (int) Math.round(s.getContentW() * ReaderApplication.scale);
        int h = (int) Math.round(s.getContentH() * ReaderApplication.scale);
        // Page index and state index are both 0 for a scrollable's content.
        PageInteractiveContent content = new PageInteractiveContent(activity, s.getContent(), 0, 0);
        content.setBackground(TMFile.loadImage(s.getFile(), 0, w, h, false));
        // FrameLayout params fit both scroll views and ScrollableZoomView, which reads this width
        // and height back from them.
        content.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        content.render();
        return content;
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
