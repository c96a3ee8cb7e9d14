/*
 * Shows a web page in a toolbar-styled screen, with the title and URL taken from the launching
 * intent. Its WebViewClient reads every navigation URL and chooses one action for it: close the
 * screen, open the device browser, select a kiosk category, show the rating dialog, start a call,
 * or load the URL in place. Category selection goes through the static activity reference held by
 * KioskLocation.
 */
package com.allalin.kiosk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.AppRater;

public class MoreInfoActivity extends AppCompatActivity {

    /**
     * Keeps a reference to the activity because, inside the anonymous WebViewClient below, `this`
     * is the client and not the activity.
     */
    private MoreInfoActivity mMoreInfoActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMoreInfoActivity = this;
        setContentView(R.layout.more_info);

        final Intent myIntent = getIntent();
        // Either extra may be absent. A missing title gives a null toolbar title.
        final String title = myIntent.getStringExtra("title");
        String url = myIntent.getStringExtra("url");

        Toolbar toolbar = (Toolbar) findViewById(R.id.moreInfoToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

        //Change the appearance with the correct colors
        final String backgroundColor = PlistProperties.getNavigationBarBackgroundColor();
        final String foregroundColor = PlistProperties.getNavigationBarForegroundColor();
        int backgroundColorInt = Util.getColorFromStringWithOpacity(backgroundColor,1);
        int foregroundColorInt = Util.getColorFromStringWithOpacity(foregroundColor, 1);
        toolbar.setBackgroundColor(backgroundColorInt);
        toolbar.setTitleTextColor(foregroundColorInt);

        TMWebview wv = (TMWebview) findViewById(R.id.wvPageOverlay);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // The checks run in order and the first match wins. `contains` matches the marker
                // anywhere in the URL, so a close marker wins over an open-in-browser marker in
                // the same URL.
                if (url.contains("tp-close://")) {
                    finish();
                } else if (url.contains("tp-open-in-device-browser=1")) {
                    ActivityLauncher.launchBrowser(mMoreInfoActivity, url);
                } else if (url.startsWith("tp-category://") && KioskLocation.kioskActivity != null) {
                    String identifier = uri.getHost();
                    KioskLocation.kioskActivity.selectCategory(identifier);
                    finish();
                } else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                    AppRater.showRateDialog(mMoreInfoActivity, null);
                } else if(uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("callto")) {
                    ActivityLauncher.launchCall(mMoreInfoActivity, url);
                } else {
                    view.loadUrl(url);
                }
                // Each URL is handled above, so the WebView loads none of them a second time.
                return true;
            }
        });
        // The web view is set up as a web overlay component before the intent URL is loaded into
        // it.
        wv.init(this, TMWebview.Webcomponent.Weboverlay);
        wv.loadUrl(url);
    }
}
