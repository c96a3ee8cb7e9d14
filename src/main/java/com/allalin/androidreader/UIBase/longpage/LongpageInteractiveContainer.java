/*
 * Builds and manages the interactive layer of a long page from a Page model. render creates a view
 * for each movie, sound, webviewer, image sequence, scrollable, multistate and button, places it
 * by scaled coordinates, and reports each loaded asset to the reader activity. The contentLoaded
 * flag makes render build only once, until cleanup removes the children and clears the flag.
 * runAutoPlay, stopAutoPlay, checkForMovieActions and stopMovieBecauseSoundStarted then find those
 * children by tag or by type and pass playback commands on to them, so render must run before any
 * of them can reach a view.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.pdf.UIPdfView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

public class LongpageInteractiveContainer extends RelativeLayout {

    /**
     * Model whose lists of interactive elements render reads and runAutoPlay reads again to decide
     * what starts on its own.
     */
    private Page page;
    /**
     * Used to create child views and layout params, and to reach the custom view container that
     * webviews need.
     */
    private TwixlReaderAndroidActivity activity;
    /**
     * Set as render starts building and cleared only at the end of cleanup, so a second render
     * call adds no duplicate children.
     */
    private boolean contentLoaded = false;

    /**
     * The context must be a TwixlReaderAndroidActivity, because the cast below throws
     * ClassCastException for any other context.
     */
    public LongpageInteractiveContainer(Context context, Page page) {
        super(context);
        this.page = page;
        this.activity = (TwixlReaderAndroidActivity) context;
    }

    /**
     * Children are added in a fixed order: movies, sounds, webviewers, image sequences,
     * scrollables, multistates, then buttons. RelativeLayout draws later children on top, so
     * buttons end up above media. Reordering these loops changes what overlaps what and which view
     * gets touches.
     */
    public void render() {

        TMLog.ed(getClass(), "render ");

        if (!contentLoaded) {

            // The flag is set before the loops run, so a call that re-enters render during the
            // build sees it as already loaded.
            contentLoaded = true;
            int i;

            for (i = 0; i < page.getMovies().size(); i++) {
                Movie m = page.getMovies().get(i);

                // The area gets no layout params here. The tag "movie" plus the id is the only way
                // runAutoPlay, checkForMovieActions and stopMovieBecauseSoundStarted find it
                // again.
                MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.VANILLA);
                movieArea.setTag("movie" + m.getId());
                addView(movieArea); // add to container

                // Debug overlay drawn inside the movie area. Margins are clamped at zero, so a
                // movie at scaled x -20 gets a stub at left margin 0.
                if (PlistProperties.showInteractiveElements()) {
                    View stub = new View(activity);
                    stub.setBackgroundColor(Color.CYAN);
                    stub.setAlpha(0.5f);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(m.getScaledW(), m.getScaledH());
                    layoutParams.setMargins(Math.max(0, m.getScaledX()), Math.max(0, m.getScaledY()), 0, 0);
                    stub.setLayoutParams(layoutParams);
                    movieArea.addView(stub);
                }
            }
            for (i = 0; i < page.getSounds().size(); i++) {
                Sound sound = page.getSounds().get(i);

                // A stub view is added for every sound, not only when debugging. It is transparent
                // unless interactive elements are shown, and it takes up the sound's scaled
                // rectangle. These margins are not clamped, unlike the movie stub.
                View stub = new View(activity);

                if (PlistProperties.showInteractiveElements()) {
                    stub.setBackgroundColor(Color.GREEN);
                    stub.setAlpha(0.5f);
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sound.getScaledW(), sound.getScaledH());
                layoutParams.setMargins(sound.getScaledX(), sound.getScaledY(), 0, 0);
                stub.setLayoutParams(layoutParams);

                addView(stub);
            }

            for (i = 0; i < page.getWebviewers().size(); i++) {
                final Webviewer w = page.getWebviewers().get(i);

                // The raw model coordinates are scaled and rounded here instead of using the
                // scaled getters. For example, with scale 1.5 and x 101, 151.5 rounds to 152.
                int webviewerx = (int)Math.round(ReaderApplication.scale * w.getX());
                int webviewery = (int)Math.round(ReaderApplication.scale * w.getY());
                int webviewerw = (int)Math.round(ReaderApplication.scale * w.getW());
                int webviewerh = (int)Math.round(ReaderApplication.scale * w.getH());

                RelativeLayout.LayoutParams lp = activity.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, false);

                // Any URL containing ".pdf" anywhere goes to the PDF view, whose path comes from
                // the resolved URL. Every other URL gets a UIWebview, whose wrapping layout is
                // what is added. cleanup later walks that layout to find the webview.
                if (page.getWebviewers().get(i).getUrl().contains(".pdf")) {

                    UIPdfView pv = new UIPdfView(activity, Uri.parse(TMFile.getPdfviewUrl(page.getWebviewers().get(i).getUrl())).getPath(), "");
                    addView(pv, lp);

                } else {
                    UIWebview webView = new UIWebview(activity, w, this, this.activity.mCustomViewContainer);
                    addView(webView.getLayout(), lp);
                }
                // One "assetLoad" message is sent per webviewer with its URL, whichever view type
                // was created.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl());
            }
            for (i = 0; i < page.getImageSequences().size(); i++) {
                // Each image sequence is placed by its scaled rectangle and reported by its base
                // path.
                final UIImageSequence imageSequence = new UIImageSequence(ReaderApplication.readeractivity, page.getImageSequences().get(i));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(page.getImageSequences().get(i).getScaledW(), page.getImageSequences().get(i).getScaledH());
                layoutParams.setMargins(page.getImageSequences().get(i).getScaledX(), page.getImageSequences().get(i).getScaledY(), 0, 0);
                addView(imageSequence, layoutParams);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImageSequences().get(i).getBasepath());
            }

            for (i = 0; i < page.getScrollables().size(); i++) {

                // Each scrollable takes one of three paths. Without zooming, if either side fills
                // at least 95% of its content, a simple scroller is used. Otherwise the zoom view
                // is used. For example, w 300 of content 1000 gives 0.3 and h 400 of 410 gives
                // about 0.98. Not both ratios are below 0.95, so the simple path is taken.
                final Scrollable s = page.getScrollables().get(i);

                // Check if scrollable doesn't scroll, no advanced features needed
                if (!s.isEnableZooming() && !(((s.getW() / s.getContentW()) < 0.95) && ((s.getH() / s.getContentH()) < 0.95))) {
                    // The scroll direction follows the larger overflow. With the numbers above,
                    // 1000 - 300 = 700 beats 410 - 400 = 10, so a horizontal view is chosen. A tie
                    // goes to the vertical ScrollableView.
                    if ((s.getContentW() - s.getW()) > (s.getContentH() - s.getH())) { // much more extra contentw

                        final ScrollableHorizontalView scrollableView = new ScrollableHorizontalView(activity, s);

                        ViewTreeObserver vto = scrollableView.getViewTreeObserver();

                        // scrollTo only has an effect once the view has been laid out, so the
                        // initial content offset is applied on the first global layout. The
                        // listener then removes itself so later layouts do not reset the user's
                        // scroll position.
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                // The content offset is scaled and truncated, not rounded. For
                                // example, 10.7 at scale 1 scrolls to 10.
                                scrollableView.scrollTo((int)(s.getContentX() * ReaderApplication.scale), (int)(s.getContentY() * ReaderApplication.scale));

                                // A failure to remove the listener is only logged, so a bad
                                // observer cannot stop the layout pass.
                                try {
                                    scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });

                        // Set the tag
                        scrollableView.setTag("scrollable" + s.getFile());

                        // Define the frame for the image which will be displayed on screen
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                        layoutParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

                        // Render image
                        addView(scrollableView, layoutParams); // add to container
                    }
                    else {

                        // Same setup as the horizontal branch: it scrolls to the scaled content
                        // offset once, then uses the same tag and frame.
                        final ScrollableView scrollableView = new ScrollableView(activity, s);

                        ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                scrollableView.scrollTo((int)(s.getContentX() * ReaderApplication.scale), (int)(s.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        // Set the tag
                        scrollableView.setTag("scrollable" + s.getFile());

                        // Define the frame for the image which will be displayed on screen
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                        layoutParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

                        // Render image
                        addView(scrollableView, layoutParams); // add to container

                    }
                }
                else {

                    // The zoom view is added without layout params, unlike the other two
                    // scrollable types, so it gets the container's default params.
                    ScrollableZoomView advancedScrollable = new ScrollableZoomView(activity, s);

                    advancedScrollable.setTag("scrollable" + s.getFile());

                    addView(advancedScrollable); // add to container

                }
                // This "assetLoad" report is sent for every scrollable, whichever of the three
                // views was built.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(i).getFile());

            }

            for (i = 0; i < page.getMultistates().size(); i++) {

                // The flipper is inflated with no parent, and this loop never adds it with
                // addView. The container is handed to attendMultistate along with the model, and
                // the reported asset is the multistate's id as a string.
                MultistateViewFlipper vf = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);
                vf.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), this);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", "" + page.getMultistates().get(i).getId());

            }

            // Buttons are added last, so they sit on top of every other interactive view. Each is
            // reported by its normal-state asset.
            for (i = 0; i < page.getButtons().size(); i++) {

                TMButton b = page.getButtons().get(i);

                UIButton btn = new UIButton(ReaderApplication.readeractivity, b);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());
                layoutParams.setMargins(b.getScaledX(), b.getScaledY(), 0, 0);
                addView(btn, layoutParams);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", b.getNormal());

            }

        }
    }

    // Method to run autoplayable items
    public void runAutoPlay(boolean fromFullScreen) {

        // The media flag makes sure at most one sound starts on its own, and only when no movie
        // started.
        int i;
        Sound sound;
        boolean media = false;

        // Movies are found by their render tag, so this method needs render to have run first.
        // Every autoplay movie starts, not only the first one.
        for (i = 0; i < page.getMovies().size(); i++) {

            Movie m = page.getMovies().get(i);

            if (m.isAutoplay()) {
                media = true;
                MovieArea movieArea = (MovieArea) findViewWithTag("movie" + m.getId());
                movieArea.startMovie(fromFullScreen);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());
            }
        }

        // Sounds are checked in list order. The first auto sound starts only if no autoplay movie
        // started; after that, media is true and later auto sounds are skipped.
        for (i = 0; i < page.getSounds().size(); i++) {
            sound = page.getSounds().get(i);
            // Only play one media at once
            if (sound.isAuto() && !media) {
                media = true;
                UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(i), page.getSounds().get(i).getDelay());
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl());
            }
        }

        View childView;
        // Scrollables, multistates and image sequences handle their own autoplay. Each is found by
        // its type among the direct children, so views nested deeper are only reached through
        // these calls.
        for (i = 0; i < this.getChildCount(); i++) {

            childView = this.getChildAt(i);

            if (childView instanceof ScrollableView) {
                ((ScrollableView)childView).runAutoPlay();
            }
            else if (childView instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView)childView).runAutoPlay();
            }
            else if (childView instanceof ScrollableZoomView) {
                ((ScrollableZoomView)childView).runAutoPlay();
            }
            else if (childView instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper)childView).runAutoPlay();
            }
            else if (childView instanceof UIImageSequence) {
                ((UIImageSequence)childView).imageSequenceView.runAutoPlay();
            }

        }
    }

    // Method to deal with actions
    public void checkForMovieActions(Action a) {
        // The action's movie id is matched against the tag set in render. If no view has that tag,
        // the action is ignored.
        String movieid = "movie" + a.getMovie();
        MovieArea movieArea = (MovieArea) findViewWithTag(movieid);

        if (movieArea != null) {

            // START and PLAY have the same effect and never request full screen. Any option other
            // than the five listed does nothing.
            if (a.getOption().equals(Movie.START) || a.getOption().equals(Movie.PLAY)) {
                movieArea.startMovie(false);
            }
            else if (a.getOption().equals(Movie.PAUSE)) {
                movieArea.pauseMovie();
            }
            else if (a.getOption().equals(Movie.STOP)) {
                movieArea.stopMovie();
            }
            else if (a.getOption().equals(Movie.RESUME)) {
                movieArea.resumeMovie();
            }

        }
    }

    /**
     * Stops every movie on this page except the one whose id is passed, including movies inside
     * multistates and scrollables, which receive the same id.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = this.getChildAt(i);
            if (childView != null) {
                if (childView instanceof MovieArea) {
                    MovieArea mv = (MovieArea) childView;
                    // The tag is compared as a string. For example, with mid 7, only the area
                    // tagged "movie7" keeps playing.
                    if (!mv.getTag().equals("movie" + mid)) {
                        mv.stopMovie();
                    }
                }
                else if (childView instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper)childView).stopMovieBecauseSoundStarted(mid);
                }
                else if (childView instanceof ScrollableView) {
                    ((ScrollableView)childView).stopMovieBecauseSoundStarted(mid);
                }
                else if (childView instanceof ScrollableHorizontalView) {
                    ((ScrollableHorizontalView)childView).stopMovieBecauseSoundStarted(mid);
                }
                else if (childView instanceof ScrollableZoomView) {
                    ((ScrollableZoomView)childView).stopMovieBecauseSoundStarted(mid);
                }
            }
        }
    }

    /**
     * Sends a stop to each direct child type that can play. Movies are stopped outright; the other
     * types stop their own content.
     */
    public void stopAutoPlay() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof ScrollableView) {
                ((ScrollableView)v).stopAutoPlay();
            }
            else if (v instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView)v).stopAutoPlay();
            }
            else if (v instanceof ScrollableZoomView) {
                ((ScrollableZoomView)v).stopAutoPlay();
            }
            else if (v instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper)v).stopAutoPlay();
            }
            else if (v instanceof MovieArea) {
                ((MovieArea)v).stopMovie();
            }
            else if (v instanceof UIImageSequence) {
                ((UIImageSequence)v).imageSequenceView.stopAutoPlay();
            }
        }
    }

    /**
     * Releases each child's resources, then empties the container so render can build it again.
     * Because it is an else-if chain, the first matching type handles a view, so the generic
     * FrameLayout branch must stay after the more specific types.
     */
    public void cleanup() {

        TMLog.ed(getClass(), "cleanUp");

        for (int i = 0; i < getChildCount(); i++) {

            View view = getChildAt(i);
            if (view instanceof MovieArea) {
                ((MovieArea)view).stopMovie();
            }
            else if (view instanceof ScrollableView) {
                ((ScrollableView)view).cleanUp();
            }
            else if (view instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView)view).cleanUp();
            }
            else if (view instanceof ScrollableZoomView) {
                ((ScrollableZoomView)view).cleanUp();
            }
            else if (view instanceof ImageView) {
                ((ImageView)view).setImageBitmap(null);
            }
            else if (view instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper)view).cleanUp();
            }
            else if (view instanceof UIImageSequence) {
                ((UIImageSequence)view).imageSequenceView.cleanUp();
            }
            else if (view instanceof UIPdfView) {
                // The PDF view's drawing cache is dropped before the view itself is cleared.
                view.destroyDrawingCache();
                ((UIPdfView)view).clear();
            }
            else if (view instanceof FrameLayout) { // webview

                // The webview layout is searched through a fixed nesting: FrameLayout, then
                // FrameLayout, then LinearLayout, then FrameLayout, then UIWebview. Any branch
                // that does not match this exact shape is skipped, so a changed webview layout
                // would leave its webview loaded.
                FrameLayout framelayout = (FrameLayout)view;
                for (int j = 0; j < framelayout.getChildCount(); j++) {

                    View child = framelayout.getChildAt(j); // get frame
                    if (child instanceof FrameLayout) {

                        FrameLayout frame2 = (FrameLayout)child;
                        for (int k = 0; k < frame2.getChildCount(); k++) {

                            View child2 = frame2.getChildAt(k);

                            if (child2 instanceof LinearLayout) {

                                LinearLayout ll = (LinearLayout)child2;
                                for (int l = 0; l < ll.getChildCount(); l++) {

                                    View child3 = ll.getChildAt(l); // get frame

                                    if (child3 instanceof FrameLayout) {

                                        FrameLayout frame3 = (FrameLayout)child3;
                                        for (int m = 0; m < frame3.getChildCount(); m++) {

                                            View child4 = frame3.getChildAt(m);

                                            if (child4 instanceof UIWebview) {
                                                ((UIWebview)child4).unloadWebview();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Children are removed only after each one has been released. Removing them first would
        // leave nothing for the loop to visit.
        removeAllViews();
        // Clearing the flag lets the next render call rebuild the whole layer from the page.
        contentLoaded = false;
    }

}
