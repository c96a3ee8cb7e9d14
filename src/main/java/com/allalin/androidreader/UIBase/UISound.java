/*
 * Plays one sound from a web url, the magazine's assets or a file found by FileLocator, keeping at
 * most one player alive in the static current. createAudio releases the previous player first,
 * then prepares the new one asynchronously and starts it delay milliseconds after preparation. The
 * start happens only if no later createAudio or release() has replaced the player in the meantime.
 */
package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TwixlElement;

/**
 * Plays a page's sound. One sound plays at a time: a new one stops the one before.
 */
public class UISound {

    /**
     * The one player kept at a time; only createAudio and release() write it, and a prepared
     * player starts only while it is still this one.
     */
    private static MediaPlayer current;

    public static MediaPlayer createAudio(TwixlReaderAndroidActivity activity, Sound sound, final int delay) {
        release();
        try {
            String url = sound.getUrl();
            final MediaPlayer player = new MediaPlayer();
            if (TwixlElement.isValidWebUrl(url)) {
                player.setDataSource(activity, Uri.parse(url));
            } else if (ReaderApplication.appType == Publication.Type.magazine) {
                AssetFileDescriptor fd = activity.getAssets().openFd("magazine/" + url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                player.setDataSource(FileLocator.getPathForUrl(url, activity, 0, 0, 0, false).getAbsolutePath());
            }
            // Set before preparing, so a release() during preparation or during the delay makes
            // the check in run() fail and the sound never starts.
            current = player;
            // Created on the calling thread, so the delayed start runs on that thread's looper.
            final Handler handler = new Handler();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (current == player) player.start();
                        }
                    }, delay);
                }
            });
            player.prepareAsync();
            return player;
        } catch (Exception e) {
            TMLog.e(UISound.class, "createAudio " + sound.getUrl(), e);
            // Null on any failure, such as a missing asset; the sound before is already released
            // by then.
            return null;
        }
    }

    /** Stops and frees the sound that plays, when the reader closes or another sound starts. */
    public static void release() {
        if (current != null) {
            current.release();
            current = null;
        }
    }
}
