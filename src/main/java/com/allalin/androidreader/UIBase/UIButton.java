package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.bitmap.DrawableLoadImageFromPdfWorkerTask;
import com.allalin.androidreader.bitmap.DrawableLoadImageWorkerTask;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TMButton;

/**
 * This class handles all the aspects of UIButtons. StateObject { @link TMButton } handles the state of this UIButton.
 * 
 */
public class UIButton extends AppCompatImageView {
	/**
	 * State object. Its normal and click paths decide which image is loaded, and whether the path
	 * ends in ".pdf" picks the loader.
	 */
	private TMButton mButton;
	TwixlReaderAndroidActivity mActivity;

	/**
	 * Instantiates a new UIButton.
	 * 
	 * @param activity
	 *            TwixlReader instance.
	 * @param tmButton
	 *            TMButton - the states of the UIButton
	 */
	public UIButton(TwixlReaderAndroidActivity activity, TMButton tmButton) {
		super(activity);
		TMLog.ed(UIButton.class, "createButton");

		// Store activity
		mActivity = activity;

		// Get and store the incoming object
		mButton = tmButton;

		// Reset Button State Object
		mButton.reset();

		// Render without an offscreen layer
		setLayerType(LAYER_TYPE_NONE, null);

		// Check if showInteractiveElements property is set and apply semi-transparent overlay
		if (PlistProperties.showInteractiveElements())
			setBackgroundColor(Color.argb(125, 255, 0, 255));

		// Start Async Bitmap worker
		if (!tmButton.getNormal().equals("")) {
			// PDF images are decoded at the scaled size, others at w/h. Both tasks load
			// asynchronously into this view, so the image appears after the constructor returns.
			// An empty normal path loads nothing and sets no tag.
			if (tmButton.getNormal().endsWith(".pdf")) {
				DrawableLoadImageFromPdfWorkerTask task = new DrawableLoadImageFromPdfWorkerTask(this, 0, tmButton.getScaledW(), tmButton.getScaledH(), true);
				task.execute(mButton.getNormal());
			} else {
				DrawableLoadImageWorkerTask task = new DrawableLoadImageWorkerTask(this, 0, tmButton.getW(), tmButton.getH(), true);
				task.execute(mButton.getNormal());
			}
		}

		// Set Tag
		if (!mButton.getNormal().equals(""))
			this.setTag(mButton.getNormal());
	}
	
	/**
	 * Toggles this UIButton
	 */
	public void toggle() {
		TMLog.ed(UIButton.class, "toggle");
            // Toggling needs both a click and a normal image; otherwise nothing loads and the
            // state object is not flipped.
            if (mButton != null && mButton.getClick() != null && !mButton.getClick().equals("")) {
                if (!mButton.getNormal().equals("")) {
                    // Loads the image for the state being switched to. The state is flipped only
                    // after the task is started, so normalIsVisible still describes the image
                    // shown before this call.
                    if (mButton.normalIsVisible()) {

                        // Change to the click image
                        if (mButton.getClick().endsWith(".pdf")) {
                            DrawableLoadImageFromPdfWorkerTask task = new DrawableLoadImageFromPdfWorkerTask(this, 0, mButton.getScaledW(), mButton.getScaledH(), true);
                            task.execute(mButton.getClick());
                        } else {
                            DrawableLoadImageWorkerTask task = new DrawableLoadImageWorkerTask(this, 0, mButton.getW(), mButton.getH(), true);
                            task.execute(mButton.getClick());
                        }

                    } else {
                        // Change to the normal image
                        if (mButton.getNormal().endsWith(".pdf")) {
                            DrawableLoadImageFromPdfWorkerTask task = new DrawableLoadImageFromPdfWorkerTask(this, 0, mButton.getScaledW(), mButton.getScaledH(), true);
                            task.execute(mButton.getNormal());
                        } else {
                            DrawableLoadImageWorkerTask task = new DrawableLoadImageWorkerTask(this, 0, mButton.getW(), mButton.getH(), true);
                            task.execute(mButton.getNormal());
                        }
                    }

                    // Toggle the StateObject
                    mButton.toggle();
                }
            }
        }
	}
