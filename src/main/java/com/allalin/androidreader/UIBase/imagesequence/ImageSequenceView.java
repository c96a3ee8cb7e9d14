package com.allalin.androidreader.UIBase.imagesequence;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Publication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class handles the ImageSequenceView.
 *
 */
public class ImageSequenceView extends AppCompatImageView {
    private ImageSequence imageSequence;
    private GestureDetector mGestureDetector;
    /**
     * Decode target reused for every frame via inBitmap; replaced only when a frame doesn't fit
     * into it.
     */
    private Bitmap bBitmap;

    /**
     * Scroll distance in pixels, kept within 0..mMaxScroll; the frame is totalX / scroll speed.
     */
    private double totalX = 0;
    private int image = 0;
    /**
     * Starts at -1 so the first render always loads frame 0.
     */
    private int previousImage = -1;
    private Handler refresh = new Handler();
    private Runnable runnable;
    private boolean autoplayTriggered = false;
    /**
     * Null until the first decode; the first frame's size fixes the size of the reused bitmap.
     */
    private BitmapFactory.Options mBitmapOptions = null;

    /**
     * Instantiates a new ImageSequenceView.
     *
     * @param context
     *            TwixlReader instance.
     * @param attrs
     *            AttributeSet attrs to pass to super method.
     * @param imageSequence
     *            ImageSequence - the states of the ImageSequence
     */
    public ImageSequenceView(Context context, AttributeSet attrs, ImageSequence imageSequence) {
        super(context, attrs);
        this.imageSequence = imageSequence;
        init();
    }

    private void init() {
        TMLog.ed(getClass(), "init");

        // Load the GestureListener
        GestureListener mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

        analyticsSend = false;

        // Load the firstimage of the sequence
        Drawable drawable = TMFile.loadImage(imageSequence.getFirstImageUrl(), 0, 0, 0, false);
        // Shows the first image at once, before the frame-0 render below replaces it.
        setImageDrawable(drawable);

        setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Load the imagesequence
        renderImageSequence();

        runnable = new Runnable() {
            @Override
            public void run() {
                // Advances one frame per interval. Example: count 36 gives frames 0..35. With
                // loop, 36 wraps to 0. Without loop, nothing is rendered or rescheduled once image
                // passes 35, and image is not reset here.
                int mMaxCount = imageSequence.getCount() - 1;
                image++;
                if (imageSequence.isLoop()) {
                    if (image > mMaxCount)
                        image = 0;
                    renderImageSequence();
                    refresh.postDelayed(runnable, imageSequence.getInterval());
                } else {
                    if (image <= mMaxCount) {
                        renderImageSequence();
                        refresh.postDelayed(runnable, imageSequence.getInterval());
                    }
                }
            }
        };
    }

    /**
     * This method starts the autoplay sequence.
     */
    public void runAutoPlay() {
        if (imageSequence.isAutoPlay()) {
            if (!autoplayTriggered) {
                autoplayTriggered = true;
                // The first step comes after delay plus one interval. The flag keeps a second call
                // from starting a parallel chain that would double the speed.
                refresh.postDelayed(runnable, imageSequence.getDelay() + imageSequence.getInterval());
            }
        }
    }

    /**
    * This method stops the autoplay sequence.
    */
    public void stopAutoPlay() {
        // image keeps its value, so a later runAutoPlay resumes from the current frame.
        autoplayTriggered = false;
        refresh.removeCallbacks(runnable);
    }

    /**
    * This method cleans up the view.
    */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanUp");
        // autoplayTriggered is left set, so a later runAutoPlay posts nothing until stopAutoPlay
        // runs.
        refresh.removeCallbacks(runnable);
        setImageBitmap(null);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        TMLog.ed(getClass(), "setImageBitmap");

        // Every call replaces the drawable, including the null passed by cleanUp, hence the null
        // check before dithering.
        super.setImageBitmap(bitmap);
        Drawable mDrawable = getDrawable();

        if (mDrawable != null) {
            mDrawable.setDither(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        TMLog.ed(getClass(), "onTouchEvent");
        // When swiping, the ancestor three levels up is told not to intercept. This needs at least
        // three ancestors, or getParent() returns null.
        if (imageSequence.isAllowSwiping()) {
            // Disable ViewPager Swipe
            getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);

            // Detect the gestures
            boolean result = mGestureDetector.onTouchEvent(e);

            // time for analytics
            int action = e.getAction();

            // The gesture detector has already run onScroll, so image holds the new frame before
            // it is rendered here.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                     // track pageview for analytics
                    if (analyticsSend == false) {
                        // The page view is tracked once per view; the flag is only reset in init.
                        analyticsSend = true;
                        Analytics.trackPageView(false, new String[]{"imagesequence", imageSequence.getAnalyticsName()});
                    }

                    renderImageSequence();
                    break;

                default:
                    break;
            }

            return result;
        } else {
            boolean result = false;
            // Without swiping, only tap play/pause autoplay sequences take touches. Returning
            // false leaves all others to the parent.
            if (imageSequence.isAutoPlay()) {
                if (imageSequence.isTapPlayPause()) {
                    result = mGestureDetector.onTouchEvent(e); // We need to know about the tap when this is an autoplay sequence
                }
            }
            return result;
        }
    }

    private class GestureListener extends
    GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector receive the scroll and tap events that
            // follow.
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (autoplayTriggered)
                stopAutoPlay();
            else
                runAutoPlay();
            return super.onSingleTapConfirmed(e);
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
            // Scrubbing is ignored for autoplay sequences.
            if(!imageSequence.isAutoPlay()){
                TMLog.ed(getClass(), "onScroll");

                // Example: w 720, count 36 gives 20 px per frame and mMaxScroll 719, so 719 / 20 =
                // 35, the last frame.
                int mScrollSpeed = (int) imageSequence.getW() / imageSequence.getCount();
                int mMaxCount = imageSequence.getCount();
                int mMaxScroll = mMaxCount * mScrollSpeed - 1;

                // Reverse scroll imgs
                if (!imageSequence.isReverse())
                    distanceX = -distanceX;

                // Looping jumps to the opposite end instead of clamping; the overshoot is not
                // carried over.
                if (imageSequence.isLoop()) {
                    // Catches scrolling to the end
                    if (totalX + distanceX > mMaxScroll) {
                        totalX = 0;
                    } else if (totalX + distanceX < 0) {
                        totalX = mMaxScroll;
                    } else {
                        totalX = totalX + distanceX;
                    }
                } else {
                    // Catches scrolling to the end
                    if (totalX + distanceX > mMaxScroll) {
                        totalX = mMaxScroll;
                    } else if (totalX + distanceX < 0) {
                        totalX = 0;
                    } else {
                        totalX = totalX + distanceX;
                    }
                }
                image = (int) (totalX / mScrollSpeed);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
    * This method renders the ImageSequnce and updates the current frame.
    */
    public void renderImageSequence() {
        TMLog.ed(getClass(), "renderImageSequence");

        // Only render when the frame changed
        if(image!=previousImage){
            // Store current frame
            previousImage = image;

            String imagenumber = "";

            // Zero-pad the frame number to three digits
            if (image<10) {
                imagenumber = "00" + image;
            } else if (image<100) {
                imagenumber = "0" + image;
            } else {
                imagenumber = "" + image;
            }

            // Load the rotationImage
            try {
                // Magazine apps read frames from the "magazine/" assets; other apps resolve them
                // through FileLocator.
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    AssetManager mAssets = ReaderApplication.getAppContext().getAssets();
                    try (InputStream in = new BufferedInputStream(mAssets.open("magazine/" + imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat()))) {
                        loadImageFromAssets(false, in);
                    }

                } else {
                    // Get the file directly from the FileLocator
                    File file = FileLocator.getPathForUrl(imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat(), ReaderApplication.readeractivity, 0, 0, 0, false);
                    loadImageFromSD(false, file);
                }
                setImageBitmap(bBitmap);
            } catch (OutOfMemoryError e) {
                TMLog.e(getClass(),"OutOfMemory", e);
                // previousImage is already updated, so this frame isn't retried until the frame
                // index changes.
                ReaderApplication.lowMemoryDevice = true;
            } catch (IOException e) {
                TMLog.e(getClass(), "renderImageSequence", e);
            }
        }
    }

    /**
     * Decodes a frame at full size into bBitmap, reusing the previous bitmap when it fits. The
     * stream is marked and reset, so every pass reads the frame from its start.
     */
    private void loadImageFromAssets(boolean rebuild, InputStream in) throws IOException {
        TMLog.ed(getClass(), "loadImageFromAssets");
        in.mark(Integer.MAX_VALUE);
        // Reuse the existing bitmap unless it has to be rebuilt
        if (mBitmapOptions == null || rebuild) {
            // First decode with inJustDecodeBounds=true to check dimensions
            mBitmapOptions = new BitmapFactory.Options();
            mBitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, mBitmapOptions);
            in.reset();

            // Create a bitmap with the right properties
            bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

            // Decode bitmap without sampling
            mBitmapOptions.inJustDecodeBounds = false;
            // inBitmap needs a mutable bitmap, which createBitmap returns. Example: 1000x800
            // ARGB_8888 takes 3,200,000 bytes.
            mBitmapOptions.inBitmap = bBitmap;
            mBitmapOptions.inSampleSize = 1;
            mBitmapOptions.inScaled = false;
            mBitmapOptions.inPurgeable = true; //Deprecated
            BitmapFactory.decodeStream(in, null, mBitmapOptions);
        } else {
            // Reuse bitmap
            mBitmapOptions.inBitmap = bBitmap;

            // Decode bitmap into the reused bitmap
            try {
                // An IllegalArgumentException means the frame doesn't fit the reused bitmap, so it
                // is rebuilt from scratch.
                bBitmap = BitmapFactory.decodeStream(in, null, mBitmapOptions); // Fails when the reused bitmap does not fit
            } catch(IllegalArgumentException e) {
                in.reset();
                loadImageFromAssets(true, in); //Init Bitmap from Scratch
            }
        }
    }

    /**
     * Each decode opens a new FileInputStream, so the bounds pass and the pixel pass both read
     * from the start. Exceptions are logged and swallowed here; an OutOfMemoryError still reaches
     * the caller.
     */
    private void loadImageFromSD(boolean rebuild, File file) throws IOException{
        TMLog.ed(getClass(), "loadImageFromSD");
        try {
            // Reuse the existing bitmap unless it has to be rebuilt
            if (mBitmapOptions == null || rebuild) {
                // First decode with inJustDecodeBounds=true to check dimensions
                mBitmapOptions = new BitmapFactory.Options();
                mBitmapOptions.inJustDecodeBounds = true;
                try (InputStream in = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(in, null, mBitmapOptions);
                }

                // Create a bitmap with the right properties
                bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

                // Decode bitmap without sampling
                mBitmapOptions.inJustDecodeBounds = false;
                mBitmapOptions.inBitmap = bBitmap;
                mBitmapOptions.inSampleSize = 1;
                mBitmapOptions.inScaled = false;
                mBitmapOptions.inPurgeable = true; //Deprecated
                try (InputStream in = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(in, null, mBitmapOptions);
                }
            } else {
                // Reuse bitmap
                mBitmapOptions.inBitmap = bBitmap;

                // Decode bitmap into the reused bitmap
                try (InputStream in = new FileInputStream(file)) {
                    bBitmap = BitmapFactory.decodeStream(in, null, mBitmapOptions); // Fails when the reused bitmap does not fit
                } catch (IllegalArgumentException e) {
                    loadImageFromSD(true, file); //Init Bitmap from Scratch
                }
            }
        } catch (Exception e) {
            // An unknown error occurred, log it and continue
            TMLog.e(getClass(),"loadImageFromSD", e);
        }
    }

    /**
     * Reset to false in init.
     */
    private boolean analyticsSend = false;
}
