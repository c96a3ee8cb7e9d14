/*
 * Builds a WebView with JavaScript, DOM storage and file access on, and wraps it in the nested
 * layouts that getLayout() returns. It loads a web viewer's url from the web, from the magazine's
 * assets or from a file found by FileLocator. Links to PDFs go to PdfUtil instead of the page, and
 * a spinner shows until the first page finishes. Full-screen video moves into customViewContainer
 * until the page or unloadWebview hides it.
 */
package com.allalin.androidreader.UIBase.webview;

import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PdfUtil;

/**
 * A web viewer's web view. getLayout() is FrameLayout > FrameLayout (with a spinner while the
 * page loads) > LinearLayout > FrameLayout > this. Full-screen video from the page goes to the
 * reader's custom view container.
 */
public class UIWebview extends WebView {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private FrameLayout layout;
    /**
     * Told on each touch down to stop intercepting, so the reader's scrollers leave the gesture to
     * the page.
     */
    private RelativeLayout parent;
    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public UIWebview(TwixlReaderAndroidActivity activity, Webviewer webviewer, RelativeLayout parent, FrameLayout customViewContainer) {
        super(activity);
        this.parent = parent;
        this.customViewContainer = customViewContainer;

        layout = new FrameLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout column = new LinearLayout(activity);
        FrameLayout holder = new FrameLayout(activity);
        final ProgressBar spinner = new ProgressBar(activity);
        // Built inside out: the web view fills holder, holder fills column, column fills frame,
        // and frame fills layout.
        holder.addView(this, new FrameLayout.LayoutParams(MATCH, MATCH));
        column.addView(holder, new LinearLayout.LayoutParams(MATCH, MATCH));
        frame.addView(column, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Added after the column, so the spinner draws over the page at its center.
        frame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layout.addView(frame, new FrameLayout.LayoutParams(MATCH, MATCH));

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            // a link to a PDF opens in the PDF viewer (downloaded first when it is on the web)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String path = Uri.parse(url).getPath();
                // Only the url's path is checked, so a query after ".pdf" still counts; any other
                // link loads in the web view.
                if (path == null || !path.toLowerCase().endsWith(".pdf")) return false;
                // Returning true keeps the web view on the current page.
                PdfUtil.handlePdf(activity, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is only ever hidden, so later page loads show none.
                spinner.setVisibility(View.GONE);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Any earlier full-screen view is closed first, so the container holds at most
                // one.
                hideCustomView();
                customView = view;
                customViewCallback = callback;
                UIWebview.this.customViewContainer.addView(view, new FrameLayout.LayoutParams(MATCH, MATCH));
                UIWebview.this.customViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });

        String url = webviewer.getUrl();
        // Any url with a scheme, web or file, loads as it is; the others are relative to the
        // publication.
        if (url.contains("://")) {
            loadUrl(url);
        } else if (ReaderApplication.appType == Publication.Type.magazine) {
            loadUrl("file:///android_asset/magazine/" + url);
        } else {
            loadUrl(Uri.fromFile(FileLocator.getPathForUrl(url, activity, 0, 0, 0, false)).toString());
        }
    }

    public View getLayout() {
        return layout;
    }

    // the page scrolls itself: the reader's page scrollers keep out of it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set on each touch down, for the rest of that gesture; the web view still handles the
        // touch as usual.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) parent.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    private void hideCustomView() {
        if (customView == null) return;
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        // Tells the page the full-screen view is gone; customView set to null then marks that
        // nothing is shown.
        customViewCallback.onCustomViewHidden();
        customView = null;
    }

    public void unloadWebview() {
        hideCustomView();
        stopLoading();
        // An empty page replaces the content, which ends its scripts and media.
        loadUrl("about:blank");
    }
}
