/*
 * Puts a scrollable's content, built by ScrollableView.createContent at its scaled size, into a
 * HorizontalScrollView and forwards autoplay, movie stopping and cleanup to it.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.widget.HorizontalScrollView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.model.Scrollable;

/**
 * A scrollable whose content scrolls horizontally.
 */
public class ScrollableHorizontalView extends HorizontalScrollView {

    private PageInteractiveContent content;

    public ScrollableHorizontalView(TwixlReaderAndroidActivity activity, Scrollable s) {
        super(activity);
        content = ScrollableView.createContent(activity, s);
        addView(content);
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
        // Dropping the background after cleanUp lets the content image go.
        content.setBackground(null);
    }
}
