// Stand-in for the unavailable PlugPDF SDK: what ReaderView reports to the activity.
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {

    void onLoadFinish(DocumentState.OPEN state);

    void onSingleTapUp(MotionEvent e);

    void onSearchFinish(boolean success);

    void onScroll(int x, int y);

    void onGoToPage(int currentPage, int totalPage);

    void onDoubleTapUp(MotionEvent e);

    void onChangeZoom(double zoom);

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int currentPage);

    void onLongPress(MotionEvent e);
}
