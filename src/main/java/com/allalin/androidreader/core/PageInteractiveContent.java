/*
 * Builds and drives the interactive layer laid over one page: movies, sounds, web and PDF viewers,
 * image sequences, scrollables, multistates and buttons, each placed at its scaled position.
 * render creates the child views once and reports assets through the activity's sendMessageBack.
 * runAutoPlay and stopAutoPlay start or stop media by walking the direct children.
 * checkForMovieActions and stopMovieBecauseSoundStarted find movies by the "movie" + id tag that
 * render sets. cleanUp releases each kind of child, removes them all and clears contentLoaded, so
 * render can build the layer again.
 */
package com.allalin.androidreader.core;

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

public class PageInteractiveContent extends RelativeLayout {

    /**
     * Set by casting the constructor's context, so a context of any other type throws
     * ClassCastException there.
     */
    private TwixlReaderAndroidActivity activity;
    private Page page;

    /**
     * Guard for render; set when building starts and cleared again by cleanUp.
     */
    public boolean contentLoaded;

    public PageInteractiveContent(Context context, Page page, int articleIndex, int pageIndex) {
        super(context);

        TMLog.ed(getClass(), "PageInteractiveContent ");
        activity = (TwixlReaderAndroidActivity)context;
        this.page = page;
    }

    public void render() {
        TMLog.ed(getClass(), "render ");

        // render only once, so the same objects are not added twice
        if (!contentLoaded) {
            contentLoaded = true;

            // Each movie gets a MovieArea tagged "movie" + id, added without layout params.
            // runAutoPlay, checkForMovieActions and stopMovieBecauseSoundStarted all rely on that
            // tag to find it again.
            for (int i = 0; i < page.getMovies().size(); i++) {
                Movie m = page.getMovies().get(i);
                MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.VANILLA);
                movieArea.setTag("movie" + m.getId());
                addView(movieArea);
                // When interactive elements are shown, a half transparent cyan box marks the
                // movie's scaled bounds inside its MovieArea. A negative x or y is clamped to 0
                // for the margin.
                if (PlistProperties.showInteractiveElements()) {

                    View stub = new View(activity);
                    stub.setBackgroundColor(Color.CYAN);
                    stub.setAlpha(0.5f);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(m.getScaledW(), m.getScaledH());

                    layoutParams.setMargins(Math.max(0, m.getScaledX()), Math.max(0, m.getScaledY()), 0, 0);
                    stub.setLayoutParams(layoutParams);
                    movieArea.addView(stub);
                }


            }// end of movies
            // A sound gets no player view here, only a placeholder sized and placed by its scaled
            // bounds. The placeholder is tinted green when interactive elements are shown.
            for (int i = 0; i < page.getSounds().size(); i++) {

                Sound sound = page.getSounds().get(i);
                View stub = new View(activity);
                if (PlistProperties.showInteractiveElements()) {
                    stub.setBackgroundColor(Color.GREEN);
                    stub.setAlpha(0.5f);
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sound.getScaledW(),
                        sound.getScaledH());
                layoutParams.setMargins(sound.getScaledX(), sound.getScaledY(), 0, 0);
                stub.setLayoutParams(layoutParams);
                addView(stub);

            }//end of sound
            for (int i = 0; i < page.getWebviewers().size(); i++) {
                Webviewer w = page.getWebviewers().get(i);

                // Bounds are scaled and rounded to the nearest pixel: x 100 at scale 1.5 gives a
                // left offset of 150. The other element types use their getScaled values instead.
                int webviewerx = (int) Math.round(w.getX()* ReaderApplication.scale);
                int webviewery = (int) Math.round(w.getY()* ReaderApplication.scale);
                int webviewerw = (int) Math.round(w.getW()* ReaderApplication.scale);
                int webviewerh = (int) Math.round(w.getH()* ReaderApplication.scale);

                RelativeLayout.LayoutParams lp = activity.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, true);

                // PDF urls are shown in a PDF view instead of a web view
                if (page.getWebviewers().get(i).getUrl().contains(".pdf")) {
                    // The viewer URL is mapped by TMFile.getPdfviewUrl, and only the path part of
                    // the result is passed to the PDF view.
                    UIPdfView pv = new UIPdfView(activity, Uri.parse(TMFile.getPdfviewUrl(page.getWebviewers().get(i).getUrl())).getPath(), "");
                    addView(pv, lp);
                } else {
                    UIWebview uiWebview = new UIWebview(activity, w, this, activity.mCustomViewContainer);
                    addView(uiWebview.getLayout(), lp);
                    // Only the web view branch reports assetLoad, with the viewer URL; the PDF
                    // branch sends nothing.
                    ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl());
                }
            }//end of webviewer

            // Image sequences are sized and placed by their scaled bounds, and their base path is
            // reported as the loaded asset.
            for (int i = 0; i < page.getImageSequences().size(); i++) {
                UIImageSequence is = new UIImageSequence(ReaderApplication.readeractivity, page.getImageSequences().get(i));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(page.getImageSequences().get(i).getScaledW(), page.getImageSequences().get(i).getScaledH());
                layoutParams.setMargins(page.getImageSequences().get(i).getScaledX(), page.getImageSequences().get(i).getScaledY(), 0, 0);
                addView(is, layoutParams);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImageSequences().get(i)
                        .getBasepath());


            }//end of imagesequences

            for (int i = 0; i < page.getScrollables().size(); i++) {
                // if the content is about the same size as the view, use the simple scrollview,
                // including the case when contentW/H is 0
                final Scrollable s = page.getScrollables().get(i);

                // Zooming enabled, or content larger than the view on both axes, picks the zoom
                // view, which is added without layout params. Otherwise the axis that overflows
                // more wins. Example: a 1000 by 500 view over 2000 by 500 content fails the test
                // because 500/500 is 1, and then 1000 > 0 picks horizontal. Equal overflow falls
                // through to the vertical ScrollableView.
                if (s.isEnableZooming() || (s.getW()/s.getContentW() < 0.95 && s.getH()/s.getContentH() < 0.95) ) {
                    ScrollableZoomView advancedScrollable = new ScrollableZoomView (activity, s);
                    advancedScrollable.setTag("scrollable" + s.getFile());
                    addView(advancedScrollable);
                } else if (s.getContentW() - s.getW() > s.getContentH() - s.getH()) {
                        final ScrollableHorizontalView scrollableView = new ScrollableHorizontalView(activity, s);


                        ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                        // The starting offset can only be applied after layout. The listener
                        // scrolls to the scaled content position once and then removes itself, so
                        // later layouts do not pull the view back.
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        scrollableView.setTag("scrollable" + s.getFile());

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                        layoutParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
                        addView(scrollableView, layoutParams);

                } else {
                        // Same setup as the horizontal case: scroll to the scaled content offset
                        // after the first layout, then stop listening.
                        final ScrollableView scrollableView = new ScrollableView(activity, s);
                        ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));

                                try {
                                    scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }

                            }
                        });
                        scrollableView.setTag("scrollable" + s.getFile());

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                        layoutParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
                        addView(scrollableView, layoutParams);



                }


                // Every scrollable reports its file, whichever of the three view types was picked.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(i).getFile());

            }//end of scrollables

            for (int i = 0; i < page.getMultistates().size(); i++) {

                // Inflated with a null parent, so layout params from the XML root are not applied
                // here. The flipper gets this layout and the activity through attendMultistate.
                MultistateViewFlipper vf = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);

                vf.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), this);


                // A multistate reports its numeric id as text rather than a file path.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getMultistates().get(i).getId() + "");
            }//end of Multistate

            for (int i = 0; i < page.getButtons().size(); i++) {

                TMButton b = page.getButtons().get(i);
                // Buttons are placed by their scaled bounds, and their normal-state image is
                // reported as the loaded asset.
                UIButton btn = new UIButton(ReaderApplication.readeractivity, b);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());

                layoutParams.setMargins(b.getScaledX(), b.getScaledY(), 0, 0);
                addView(btn, layoutParams);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", b.getNormal());
            }//end of button



        }

    }// end of render


    /**
     * fromFullScreen is passed on to MovieArea.startMovie for every autoplay movie.
     */
    public void runAutoPlay(boolean fromFullScreen) {

        boolean media = false; //no auto sound once other media is playing


        for (int i = 0; i < page.getMovies().size(); i++) {

            Movie m = page.getMovies().get(i);

            if (m.isAutoplay()) {
                media = true;

                // find the movie on this page
                MovieArea movieArea = (MovieArea)findViewWithTag("movie" + m.getId());
                // The tag lookup finds the view only after render has added this movie.
                movieArea.startMovie(fromFullScreen);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());

            }
        }//end of movie

        //***********************************

        for (int i = 0; i < page.getSounds().size(); i++) {

            Sound sound = page.getSounds().get(i);

            // A sound starts only if no autoplay movie started, and only the first autoplay sound
            // does, because media then blocks the rest. Example: one autoplay movie and two
            // autoplay sounds: the movie starts and neither sound does.
            if (sound.isAuto() && !media) {

                media = true;
                UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(i), page.getSounds().get(i).getDelay());

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl());


            }
        }//end of sound
        //***********************************
        for (int i = 0; i < getChildCount(); i++) {
            // Containers and image sequences run their own autoplay. Only direct children are
            // checked, so anything nested deeper relies on its container.
            View v = getChildAt(i);

            if (v instanceof ScrollableView) {
                ((ScrollableView) v).runAutoPlay();
            } else if (v instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView) v).runAutoPlay();
            } else if (v instanceof ScrollableZoomView) {
                ((ScrollableZoomView) v).runAutoPlay();
            } else if (v instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) v).runAutoPlay();
            } else if (v instanceof UIImageSequence) {
                ((UIImageSequence) v).imageSequenceView.runAutoPlay();
            }
        }

    }//end of runAutoplay()


    /**
     * Stops autoplay in containers and image sequences, and every movie of the page (no movie has
     * the id -1). Sounds started by runAutoPlay are not stopped here.
     */
    public void stopAutoPlay() {
        for (int i = 0; i < getChildCount(); i++) {
            // Same type dispatch as runAutoPlay, but each container stops instead.
            View v = getChildAt(i);

            if (v instanceof ScrollableView) {
                ((ScrollableView) v).stopAutoPlay();
            } else if (v instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView) v).stopAutoPlay();
            } else if (v instanceof ScrollableZoomView) {
                ((ScrollableZoomView) v).stopAutoPlay();
            } else if (v instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) v).stopAutoPlay();
            } else if (v instanceof UIImageSequence) {
                ((UIImageSequence) v).imageSequenceView.stopAutoPlay();
            }
        }
        stopMovieBecauseSoundStarted(-1);

    }

    /**
     * The movie id builds the same "movie" + id tag as render(). findViewWithTag searches this
     * whole subtree and returns the first match. An unknown option or a missing movie does
     * nothing.
     */
    public void checkForMovieActions(Action a) {

        String movieid = "movie" + a.getMovie();
        MovieArea movieArea = (MovieArea)findViewWithTag(movieid);

        if (movieArea != null) {
            // START and PLAY are treated the same and both start the movie outside full screen.
            if (a.getOption().equals(Movie.START) || a.getOption().equals(Movie.PLAY)) {
                movieArea.startMovie(false);
            } else if (a.getOption().equals(Movie.PAUSE)) {
                movieArea.pauseMovie();
            } else if (a.getOption().equals(Movie.STOP)) {
                movieArea.stopMovie();
            } else if (a.getOption().equals(Movie.RESUME)) {
                movieArea.resumeMovie();
            }
        }

    }//end of checkForMovieActions();

    // a sound started playing: stop every movie on the page except the one with the given id
    public void stopMovieBecauseSoundStarted(int mid) {
        // Direct MovieArea children are checked against the tag, and containers receive the id to
        // run their own search.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v != null) {
                if (v instanceof MovieArea) {
                    MovieArea movieArea = ((MovieArea)v);
                    // With mid 4 the kept tag is "movie4", and every other movie among the direct
                    // children is stopped.
                    if (!movieArea.getTag().equals("movie" + mid)) {
                        movieArea.stopMovie();
                    }
                } else if (v instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper)v).stopMovieBecauseSoundStarted(mid);
                } else if (v instanceof ScrollableView) {
                    ((ScrollableView) v).stopMovieBecauseSoundStarted(mid);
                } else if (v instanceof ScrollableHorizontalView) {
                    ((ScrollableHorizontalView) v).stopMovieBecauseSoundStarted(mid);
                } else if (v instanceof ScrollableZoomView) {
                    ((ScrollableZoomView) v).stopMovieBecauseSoundStarted(mid);
                }
            }

        }// end of for
    }

    /**
     * Children are released by type in one pass, then all are removed and contentLoaded is
     * cleared, so a later render builds the layer anew.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup ");
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // PageImageView children are skipped, so their bitmap is not cleared here, though they
            // are still removed below.
            if (view != null && !(view instanceof PageImageView)) {
                if (view instanceof MovieArea) {
                    ((MovieArea) view).stopMovie();
                } else if (view instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper) view).cleanUp();
                } else if (view instanceof UIImageSequence) {
                    ((UIImageSequence) view).imageSequenceView.cleanUp();
                } else if (view instanceof ScrollableView) {
                    ((ScrollableView) view).cleanUp();
                } else if (view instanceof ScrollableHorizontalView) {
                    ((ScrollableHorizontalView) view).cleanUp();
                } else if (view instanceof ScrollableZoomView) {
                    ((ScrollableZoomView) view).cleanUp();
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(null);
                } else if (view instanceof UIPdfView) {
                    // The PDF view's drawing cache is dropped before the view itself is cleared.
                    view.destroyDrawingCache();
                    ((UIPdfView) view).clear();
                } else if (view instanceof FrameLayout) {
                    // walk the web view layout down to the UIWebview and unload it
                    FrameLayout rl = (FrameLayout) view;
                    // A UIWebview is reached only through this exact nesting: FrameLayout,
                    // FrameLayout, LinearLayout, FrameLayout, UIWebview. A web view at any other
                    // depth is not unloaded.
                    for (int j = 0; j < rl.getChildCount(); j++) {
                        View child = rl.getChildAt(j);
                        if (child instanceof FrameLayout) {
                            FrameLayout fl = (FrameLayout) child;
                            for (int k = 0; k < fl.getChildCount(); k++) {
                                View child2 = fl.getChildAt(k);
                                if (child2 instanceof LinearLayout) {
                                    LinearLayout ll = (LinearLayout) child2;
                                    for (int l = 0; l < ll.getChildCount(); l++) {
                                        View child3 = ll.getChildAt(l);
                                        if (child3 instanceof FrameLayout) {
                                            FrameLayout fl2 = (FrameLayout) child3;
                                            for (int m = 0; m < fl2.getChildCount(); m++) {
                                                View child4 = fl2.getChildAt(m);
                                                if (child4 instanceof UIWebview) {
                                                    ((UIWebview) child4).unloadWebview();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }// end of framelayout
                }//end of FrameLayout
            }
        }// end of for loop

        // Removal comes after the per-type release, so each child is still reachable while it is
        // being released.
        removeAllViews();
        contentLoaded = false;
    }

}
