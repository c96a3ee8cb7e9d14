/*
 * Builds a close-button image view for a popup and positions it, through left and top margins, at
 * the popup's top-left corner or against the screen edge when too little space remains around the
 * popup. Clicks go to the activity, and the tag "closeview" marks the view.
 */
package com.allalin.androidreader.UIBase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class CloseableUIView extends AppCompatImageView{ 
	
		
	int closeButtonDimension = getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
    /**
     * Pixel inset from the top-left used when the popup leaves no room on either axis.
     */
    int FULLSCREEN_MARGIN = 10; 

public CloseableUIView(Activity activity, int popupx, int popupy, int popupw, int popuph, int verticalOffset){
		super(activity);
		TMLog.ed(CloseableUIView.class, "createCloseButton");
		
		RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);

		Drawable closeDrawable = activity.getResources().getDrawable(R.drawable.webpopupclose);
		this.setImageDrawable(closeDrawable);
		this.setTag("closeview");
		// The cast throws ClassCastException unless the activity is a TwixlReaderAndroidActivity.
		this.setOnClickListener((TwixlReaderAndroidActivity) activity);

		// Space left around the popup on screen
		int diffWidth = (int) (ReaderApplication.width - (2*ReaderApplication.offsetX) - popupw);
		// Example: screen 1080 wide, offsetX 0, popupw 1000 gives diffWidth 80; a 100-pixel button
		// then takes the width branch.
		int diffHeight = (int) (ReaderApplication.height - (2*ReaderApplication.offsetY) - popuph);
				
		// Place the close button based on the remaining space
		if(diffWidth < closeButtonDimension && diffHeight < closeButtonDimension) {
			// Full-Screen Layout
			ivlp.setMargins(FULLSCREEN_MARGIN, FULLSCREEN_MARGIN + verticalOffset, 0, 0);
		} else if (diffWidth < this.closeButtonDimension) {
			// Width Full-Screen Layout
			ivlp.setMargins((this.closeButtonDimension/2), popupy-this.closeButtonDimension, 0, 0);
		} else if (diffHeight < this.closeButtonDimension) {
			// Height Full-Screen Layout
			ivlp.setMargins(popupx-this.closeButtonDimension, (this.closeButtonDimension/2), 0, 0);
		} else {
			// Normal Layout
			ivlp.setMargins(popupx-(this.closeButtonDimension/2), popupy-(this.closeButtonDimension/2), 0, 0);
		}
		// Only left and top margins are set.
		this.setLayoutParams(ivlp);
	}	
}
