/*
 * A WebView whose init turns on JavaScript and DOM storage, fits wide pages to the screen,
 * disables zoom and installs a plain WebChromeClient. init never touches the WebViewClient, so a
 * client the caller set beforehand stays in place.
 */
package com.allalin.kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the app's web pages. init sets it up for its component and keeps the
 * WebViewClient the caller has set.
 */
public class TMWebview extends WebView {

    public enum Webcomponent { Weboverlay }

    public TMWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(Context context, Webcomponent component) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the wide viewport, a page is laid out at its viewport width and then
        // zoomed out to fit the view.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        setWebChromeClient(new WebChromeClient());
    }
}
