/*
 * Shows a PDF in a PlugPDF viewer, with a table-of-contents menu built from the document's
 * top-level outline and an action bar that single taps show and hide. onCreate reads the intent
 * extras and sets up the library. It then opens the file once to read its outline and page shapes,
 * chooses a page display mode and opens the same file in a ReaderView. The page index is kept
 * across recreation under the "currentPage" key, and page analytics run only when an issue
 * identifier was passed. Link taps whose destination starts with "URI:" open the in-app web
 * browser, and a flag shared with onSingleTapUp stops that tap from also toggling the action bar.
 */
package com.allalin.androidreader.pdf;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends AppCompatActivity implements PdfMenuAdapter.MenuItemSelectedListener, ReaderListener, AnnotEventListener {

    /**
     * pdfName becomes "" when the extra is missing or empty, and an empty issueIdentifier turns
     * off every analytics call in this activity.
     */
    private String pdfName, issueIdentifier;
    int backgroundColorInt, foregroundColorInt;
    private ReaderView mReader;
    /**
     * Holds only outline entries of depth 0 and stays null if the document fails to open. Its
     * indexes match the menu positions that menuItemSelected receives.
     */
    private List<OutlineItem> outlineList;
    /**
     * Zero-based page index, restored from the saved state in onCreate.
     */
    int currentPage;
    private boolean isPortrait;
    private RecyclerView menuListview;
    private PdfMenuAdapter pdfMenuAdapter;

    private int kTocMenuId = 0;
    /**
     * Chosen once in onCreate and applied again whenever the viewer reports a display mode change.
     */
    private BasePlugPDFDisplay.PageDisplayMode displayMode;
    /**
     * Set by onTapUp when a link is tapped and cleared at the end of every onSingleTapUp, so the
     * next single tap reported after a link tap leaves the action bar alone.
     */
    private boolean isHandlingTouchEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TMLog.ed(getClass(), "onCreate");

        // The overlay feature must be requested before setContentView. With it, the action bar
        // floats over the viewer, so showing or hiding the bar does not resize the page.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        setContentView(R.layout.pdf);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");

        if (intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");
            // Only a "from" value of "preview" registers this activity as the preview top
            // activity.
            if (from.equals("preview")) ReaderApplication.previewTopActivity = this;
        }

        String password = intent.getStringExtra("pdfPassword");
        pdfName = intent.getStringExtra("pdfName");
        pdfName = TextUtils.isEmpty(pdfName) ? "" : pdfName;
        issueIdentifier = (intent.hasExtra("issueIdentifier")) ? intent.getStringExtra("issueIdentifier") : "";

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int wPix = dm.widthPixels;
        int hPix = dm.heightPixels;

        // A square screen counts as portrait; for example, 1080x1920 gives true. The flag is only
        // passed to analytics.
        isPortrait = (wPix <= hPix);

        currentPage = 0;
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
        }

        if (!issueIdentifier.equals("")) {
            Analytics.initAnalytics(this);
            // Analytics page numbers are one-based, so saved index 0 is reported as page 1.
            Analytics.trackPdfPageView(issueIdentifier, currentPage + 1, isPortrait, pdfName);
        }

        backgroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
        foregroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);

        menuListview = (RecyclerView)this.findViewById(R.id.pdfMenu);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        menuListview.setBackgroundColor(backgroundColorInt);

        pdfMenuAdapter = new PdfMenuAdapter(this);
        pdfMenuAdapter.setForegroundColor(foregroundColorInt);

        menuListview.setAdapter(pdfMenuAdapter);

        RelativeLayout rlViewer = (RelativeLayout) this
                .findViewById(R.id.rlViewer);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColorInt));
        Spannable text = new SpannableString(pdfName);
        text.setSpan(new ForegroundColorSpan(foregroundColorInt), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // SRC_ATOP keeps the arrow's own alpha shape and paints it in the foreground color.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_nav_up);
        upArrow.setColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        String key = "YOUR_PLUGPDF_LICENSE_KEY";

        try {
            // An invalid license is only logged, and the document is still opened below.
            PlugPDF.init(getApplicationContext(), key);
            PlugPDF.setUpdateCheckEnabled(false);
            PropertyManager.setMaximumZoomLevel(5);
            PropertyManager.setPageGap(0);
        } catch (PlugPDFException.InvalidLicense e) {
            TMLog.e(getClass(), "error ", e);
        }

        boolean isPortraitPdf = false;
        boolean isLandscapePdf = false;

        int pageCount = 1;
        PDFDocument doc = null;
        try {
            // This document is opened only to read metadata and is released before the ReaderView
            // opens the same path and password.
            doc = new PDFDocument(path, password);
            outlineList = doc.getOutline();
            if (outlineList != null) {
                // keep only the top level entries of the outline
                for (int i = outlineList.size() - 1; i >= 0; i--) {
                    // The loop walks backwards so a removal never shifts an entry that has not
                    // been checked yet. For example, [A depth 0, A1 depth 1, B depth 0] becomes
                    // [A, B].
                    if (outlineList.get(i).getDeps() > 0) {
                        outlineList.remove(outlineList.get(i));
                    }
                }
                // configureMenuItems rebuilds the whole list, so the second call below just
                // replaces this one. That second call also builds the menu when the outline is
                // null or opening failed.
                configureMenuItems();
            }

            // If opening fails, pageCount stays 1 and the single-page horizontal mode is used.
            pageCount = doc.getPageCount();
            for(int i = 0; i < pageCount; i++) {
                PointF size = doc.getPageSize(i);
                // A square page sets both flags. With pages of 600x800 and 800x600, both flags
                // become true and the loop stops at the second page.
                if (size.y >= size.x) {
                    isPortraitPdf = true;
                }
                if (size.x >= size.y) {
                    isLandscapePdf = true;
                }
                if (isPortraitPdf && isLandscapePdf) {
                    break;
                }
            }

            if (doc != null && !doc.wasReleased()) doc.release();
        }
        catch (Exception e) {
            TMLog.e(getClass(), e);
            // a document that failed while being read is released too
            try {
                // Release errors are ignored here so onCreate can still build the viewer.
                if (doc != null && !doc.wasReleased()) doc.release();
            } catch (Exception ignored) {
            }
        }

        configureMenuItems();

        // One page gives horizontal mode. Several pages that are all strictly portrait give the
        // two-page bilateral mode with the library's cover option on. Any landscape or square page
        // gives horizontal mode.
        if (pageCount == 1) {
            displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
        } else {
            if (isPortraitPdf && !isLandscapePdf) {
                PropertyManager.setUseBilateralCoverDisplay(true);
                displayMode = BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL;
            } else {
                displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
            }
        }

        PropertyManager.setPreviewQualityCoef(2);

        mReader = new ReaderView(this);
        mReader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM);
        mReader.setPageDisplayMode(displayMode);
        // The viewer opens the file itself, using the same path and password as the temporary
        // document above.
        mReader.openFile(path, password);
        // Returns to the page saved before recreation, or to the first page on a fresh start.
        mReader.goToPage(currentPage);
        mReader.setAnnotEventListener(this);

        rlViewer.addView(mReader);

        mReader.setReaderListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // place the menu below the action bar
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)menuListview.getLayoutParams();
        // The top margin equals the action bar height, so the overlaid menu starts just below the
        // bar.
        layoutParams.setMargins(0, ReaderApplication.getActionBarHeight(this), 0, 0);
        menuListview.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the viewer created in onCreate.
        mReader.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The contents button appears only when there are at least two top-level entries. With a
        // single entry, the menu list is still built but cannot be opened.
        if ((outlineList != null) && (outlineList.size() > 1)) {
            MenuItem tocItem = menu.add(Menu.NONE, kTocMenuId, 2, "Table-of-Contents");
            tocItem.setIcon(R.drawable.ic_toc);
            tocItem.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.MULTIPLY));
            tocItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TMLog.ed(getClass(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saves the viewer's current page under the key that onCreate reads.
        outState.putInt("currentPage", mReader.getPageIdx());
    }

    @Override
    protected void onStop() {
        super.onStop();
        TMLog.ed(getClass(), "onStop");
        // Ends the analytics session that onStart began for this issue.
        if (!issueIdentifier.equals("")) Analytics.onPdfStop(issueIdentifier);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TMLog.ed(getClass(), "onStart");
        // The action bar is hidden on every start, so the reader always comes back full-screen.
        if (!issueIdentifier.equals("")) Analytics.onPdfStart(issueIdentifier);
        // hide actionbar
        getSupportActionBar().hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == kTocMenuId) {
            // Each press of the contents button flips the menu between visible and invisible.
            if (this.menuListview.getVisibility() == View.VISIBLE) {
                this.menuListview.setVisibility(View.INVISIBLE);
            } else {
                this.menuListview.setVisibility(View.VISIBLE);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // user selected the up button, exit !
            finish();
        } else {
            // Returning false for other item ids leaves them unhandled here.
            handled = false;
        }
        return handled;
    }

    private void configureMenuItems () {
        List<PdfMenuItem> menuItems = new ArrayList<PdfMenuItem>();
        if (outlineList != null) {
            if (outlineList.size() > 0) {
                // Each entry becomes a "toc" item at the same position as in outlineList, and
                // menuItemSelected depends on that match.
                for (int i = 0; i < outlineList.size(); i++ ) menuItems.add(new PdfMenuItem(outlineList.get(i).getTitle(), false, "toc"));
            }
            // The spacer is added whenever an outline exists, even an empty one. A null outline
            // gives an empty menu.
            menuItems.add(new PdfMenuItem("", false, "spacer")); // add a spacer item below the toc
        }
        pdfMenuAdapter.setMenuItem(menuItems, this);
    }

    @Override
    public void menuItemSelected(String menuItem, int position) {
        TMLog.i(getClass(), "Menu item selected: " + menuItem);
        // The menu position indexes outlineList directly to find the target page.
        mReader.goToPage(outlineList.get(position).getPageIdx());
        menuListview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadFinish(DocumentState.OPEN state) {
        // nothing
    }

    @Override
    public void onSingleTapUp(MotionEvent e) {
        if (!isHandlingTouchEvent && (getSupportActionBar() != null)) {
            // if the touch event is requested by an annotation, don't handle it here.
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
                // Hiding the bar also hides the menu, which is placed just below the bar.
                this.menuListview.setVisibility(View.INVISIBLE);
            } else {
                getSupportActionBar().show();
            }
        }
        // Cleared on every call, so the flag affects at most one single tap.
        isHandlingTouchEvent = false;
    }

    @Override
    public void onSearchFinish(boolean b) {
        // nothing
    }

    @Override
    public void onScroll(int x, int y) {
        // nothing
    }

    @Override
    public void onGoToPage(int currentPage, int totalPage) {
        // The parameter shadows the field. The reported zero-based index is sent to analytics as a
        // one-based number.
        if (!issueIdentifier.equals("")) Analytics.trackPdfPageView(issueIdentifier, currentPage + 1, isPortrait, pdfName);
    }

    @Override
    public void onDoubleTapUp(MotionEvent e) {
        // nothing
    }

    @Override
    public void onChangeZoom(double zoom) {
        // nothing
    }

    @Override
    public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode pageDisplayMode, int currentPage) {
        // Applies the mode stored in onCreate rather than the one passed in, then goes back to the
        // reported page.
        mReader.setPageDisplayMode(displayMode);
        mReader.goToPage(currentPage);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // nothing
    }

    /*-----------------------------------------------------------------------------------------
    ---- PDF LIBRARY AnnotEventListener
    ------------------------------------------------------------------------------------------*/
    @Override
    public boolean onLongPressDown(BaseAnnot annot) {
        // Returning false leaves the long press to the library.
        return false;
    }

    @Override
    public boolean onTapUp(BaseAnnot annot) {
        if (annot instanceof AnnotLink) {
            // a link inside the pdf was tapped : open that link inside our own webbrowser
            isHandlingTouchEvent = true;
            final AnnotLink link = (AnnotLink) annot;
            String destination = link.getDestination();
            // Only destinations with the four-character "URI:" prefix open the browser. For
            // example, "URI:abc" opens "abc", and any other destination falls through and returns
            // false.
            if (destination.startsWith("URI:")) {
                String url = destination.substring(4);
                Intent intent = new Intent(this, TMWebBrowserActivity.class);
                intent.putExtra("url", url);
                // NEW_TASK starts the browser activity in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true; // no further handling of this annotation
            }
        }
        // False hands every other annotation back to the library.
        return false;
    }

    @Override
    public boolean onDoEditMenu(BaseAnnot annot, int i, int i1) {
        // Returning false shows no edit menu from this activity.
        return false;
    }
}
