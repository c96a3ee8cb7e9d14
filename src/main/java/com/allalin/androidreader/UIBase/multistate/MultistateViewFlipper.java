/*
 * Builds the multistate's states as PageInteractiveContent children of this ViewFlipper, adds
 * itself to the page at the multistate's scaled rectangle, and forwards autoplay, movie stopping
 * and cleanup to the states. attendMultistate must run first: it sets multistate, which
 * runAutoPlay reads. Flipping uses the multistate's interval and runs only while autoplay is on.
 */
package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;

/**
 * Shows a multistate's states one at a time, each its image with its own elements; autoplay
 * steps through them.
 */
public class MultistateViewFlipper extends ViewFlipper {

    private Multistate multistate;

    public MultistateViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attendMultistate(TwixlReaderAndroidActivity activity, Multistate m, RelativeLayout parent) {
        multistate = m;
        for (int i = 0; i < m.getStates().size(); i++) {
            Page state = m.getStates().get(i);
            // The state's index i goes to the content, with page index 0; a state whose full is ""
            // gets no background image.
            PageInteractiveContent content = new PageInteractiveContent(activity, state, 0, i);
            if (!state.getFull().equals("")) {
                // The image is decoded near the multistate's scaled size, so each state fills the
                // flipper.
                content.setBackground(TMFile.loadImage(state.getFull(), 0, m.getScaledW(), m.getScaledH(), false));
            }
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            content.render();
        }
        setFlipInterval(m.getInterval());
        setTag("multistate" + m.getId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(m.getScaledW(), m.getScaledH());
        lp.setMargins(m.getScaledX(), m.getScaledY(), 0, 0);
        parent.addView(this, lp);
    }

    private PageInteractiveContent state(int i) {
        return (PageInteractiveContent) getChildAt(i);
    }

    public void runAutoPlay() {
        // With no states there is nothing to play, and before attendMultistate multistate is still
        // null.
        if (getChildCount() == 0) return;
        // Only the state on display plays its autoplay, and a single state never flips.
        state(getDisplayedChild()).runAutoPlay(false);
        if (multistate.isAutoplay() && getChildCount() > 1) startFlipping();
    }

    public void stopAutoPlay() {
        stopFlipping();
        // All states are stopped, not only the one on display.
        for (int i = 0; i < getChildCount(); i++) state(i).stopAutoPlay();
    }

    public void stopMovieBecauseSoundStarted(int movieId) {
        for (int i = 0; i < getChildCount(); i++) state(i).stopMovieBecauseSoundStarted(movieId);
    }

    public void cleanUp() {
        stopFlipping();
        for (int i = 0; i < getChildCount(); i++) {
            state(i).cleanUp();
            // Dropping the backgrounds lets the decoded images go with the views.
            state(i).setBackground(null);
        }
        removeAllViews();
    }
}
