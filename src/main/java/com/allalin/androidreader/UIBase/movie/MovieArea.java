package com.allalin.androidreader.UIBase.movie;

import android.content.Context;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.TwixlElement;

/**
 * Covers the page from its origin and plays a movie in the movie's scaled rectangle.
 */
public class MovieArea extends RelativeLayout {

    public enum MovieLayoutType { VANILLA }

    private Movie movie;
    private VideoView video;
    private boolean loaded;

    public MovieArea(Context context, Movie movie, MovieLayoutType type) {
        super(context);
        this.movie = movie;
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
            video.setVideoURI(TwixlElement.isValidWebUrl(url) ? Uri.parse(url)
                    : Uri.fromFile(FileLocator.getPathForUrl(url, getContext(), 0, 0, 0, false)));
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
}
