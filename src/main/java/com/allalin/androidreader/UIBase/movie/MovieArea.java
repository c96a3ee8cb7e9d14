/*
 * Lays a VideoView into a RelativeLayout that starts at the page's origin, at the movie's scaled
 * position and size, and drives its playback. The video source is set by the first startMovie and
 * set again after stopMovie. Web urls play directly, a magazine's movie plays from a cache copy of
 * its asset, and any other movie plays from FileLocator's file. The layout type is taken but does
 * not change the layout.
 */
package com.allalin.androidreader.UIBase.movie;

import android.content.Context;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TwixlElement;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Covers the page from its origin and plays a movie in the movie's scaled rectangle.
 */
public class MovieArea extends RelativeLayout {

    public enum MovieLayoutType { VANILLA }

    private Movie movie;
    private VideoView video;
    /**
     * True once the video view has a source; stopMovie clears it so the next start sets the source
     * anew.
     */
    private boolean loaded;

    public MovieArea(Context context, Movie movie, MovieLayoutType type) {
        super(context);
        this.movie = movie;
        // the video view takes focus when built; kept here, it does not scroll the reader to it
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        video = new VideoView(context);
        LayoutParams lp = new LayoutParams(movie.getScaledW(), movie.getScaledH());
        lp.setMargins(movie.getScaledX(), movie.getScaledY(), 0, 0);
        addView(video, lp);
    }

    /**
     * Plays from the start, or on from where it was when coming back from full screen.
     */
    public void startMovie(boolean fromFullScreen) {
        if (!loaded) {
            String url = movie.getUrl();
            // A url that is not a web url goes through file(), which may copy the asset on this
            // first start.
            video.setVideoURI(TwixlElement.isValidWebUrl(url) ? Uri.parse(url) : Uri.fromFile(file(url)));
            loaded = true;
        } else if (!fromFullScreen) {
            video.seekTo(0);
        }
        video.start();
    }

    public void pauseMovie() {
        video.pause();
    }

    public void stopMovie() {
        video.stopPlayback();
        loaded = false;
    }

    public void resumeMovie() {
        video.start();
    }

    // a movie of a magazine in the assets is copied out once: the video view plays files only
    private File file(String url) {
        if (ReaderApplication.appType != Publication.Type.magazine) return FileLocator.getPathForUrl(url, getContext(), 0, 0, 0, false);
        // Mirrors the asset path below the cache folder, so "magazine/" plus the url; a copy that
        // exists is reused on every later start.
        File copy = new File(getContext().getCacheDir(), "magazine/" + url);
        if (!copy.exists()) {
            try (InputStream in = getContext().getAssets().open("magazine/" + url)) {
                FileUtils.copyInputStreamToFile(in, copy);
            } catch (IOException e) {
                TMLog.e(getClass(), "Cannot copy the movie " + url, e);
            }
        }
        return copy;
    }
}
