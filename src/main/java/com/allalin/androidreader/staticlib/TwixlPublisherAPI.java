package com.allalin.androidreader.staticlib;

import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

public class TwixlPublisherAPI {

    public static final String VERSION = "5.6";
	public static final String BUILD = "27738";

	/**
	 * Add a custom view to the page. Make sure to use the width and height of the {@link com.allalin.androidreader.ReaderApplication#readeractivity readeractivity} to position and size your views.
	 *
	 * @param customview View to add to the page.
	 */
	public static void addCustomView(View customview) {

		TMLog.ed(TwixlPublisherAPI.class,"addCustomView");

		RelativeLayout rl = ReaderApplication.readeractivity.getInteractiveContainer();

		//add to relative layout
		if (rl != null) {
			// adjust for current page
			RelativeLayout.LayoutParams tmpparams = (RelativeLayout.LayoutParams) customview.getLayoutParams();
			// Shifts the view onto the current page: the page index times the page height is added
			// to its top margin. On page 2 with a height of 1024, a margin of 10 becomes 2058. The
			// view must already carry RelativeLayout.LayoutParams.
			tmpparams.topMargin += ReaderApplication.getCurrentPagePosition() * ReaderApplication.height;

			rl.addView(customview);
		}

	}

	/**
	 * When doReset is true, application state is reset before the reader activity is finished.
	 */
	public static void stopPublication(boolean doReset) {
		TMLog.ed(TwixlPublisherAPI.class,"stopPublication");

		if(doReset) ReaderApplication.reset();
		if (ReaderApplication.readeractivity != null) ReaderApplication.readeractivity.finish();
	}

}
