package com.allalin.androidreader.UIBase.imagesequence;

import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

/**
 * This class handles all the aspects of a uiimageSequence.
 * 
 */
public class UIImageSequence extends RelativeLayout {
	
	/**
	 * ImageSequenceView instance.
	 */
	public ImageSequenceView imageSequenceView; 
    
    /**
     * Instantiates a new Image sequence.
     * 
     * @param activity
     * 				  TwixlReader instance.
     * @param is
     *            ImageSequence - the states of the UIImageSequence
     */
    public UIImageSequence(TwixlReaderAndroidActivity activity, ImageSequence is) {
    	// Holds one ImageSequenceView sized MATCH_PARENT, so the sequence fills this layout.
    	// Playback is not started here; runAutoPlay and cleanUp are reached through
    	// imageSequenceView.
    	super(activity);
    	TMLog.ed(getClass(), "createImageSequence");
    	
        // Create imageSequenceView
    	imageSequenceView = new ImageSequenceView(activity, null, is);
    	
    	// Set the layout parameters
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        
        // Add view to layout
        addView(imageSequenceView, lp);
    }
}
