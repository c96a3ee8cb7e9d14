/*
 * Shows an entitlements sign-in form in a WebView inside an AlertDialog and acts on the special
 * URLs that the form navigates to. show sizes the dialog and loads the sign-in form with the
 * stored token. Every navigation then passes through handleUrls, which either handles it and
 * returns true or returns false so the WebView loads the page itself. The activity, WebView and
 * dialog are static fields, so only one dialog is tracked at a time and handleUrls relies on show
 * having run first.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

public class EntitlementsDialog {
    /**
     * These fixed URLs are compared with the whole navigated URL by equals, so any extra path or
     * query sends a URL to the generic handling instead.
     */
    public static final String ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token://self";
    public static final String ENTITLEMENTS_SIGNIN = "tp-entitlements-signin://self";
    public static final String ENTITLEMENTS_REGISTER = "tp-entitlements-register://self";
    public static final String ENTITLEMENTS_DIALOG_CLOSE = "tp-close://self";
    public static final String ACTION_SIGNIN = "signin";
    /**
     * Public and static so other code can close the current dialog; show dismisses the previous
     * instance before replacing it.
     */
    public static AlertDialog alert;

    private static WebView wvSignup;
    private static KioskActivity kioskActivity;

    public static void show(KioskActivity activity, boolean forcedSignupForm) {
        kioskActivity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // SET DIALOG SIZE (TABLET SIZED, EVEN ON PHONES)
        boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        // Phones get the full width and the height minus the status bar. A portrait tablet of
        // 1000x1600 gets 800x1200, and a landscape tablet of 1600x1000 gets 800x800.
        int w = (int) ReaderApplication.width;
        int h = (int) ((ReaderApplication.height - ReaderApplication.getStatusBarHeight(kioskActivity)));
        if (isTablet) {
            if (ReaderApplication.height > ReaderApplication.width) {
                w = (int) (ReaderApplication.width * 0.8);
                h = (int) (ReaderApplication.width * 1.2);
            } else {
                w = (int) ((ReaderApplication.height) * 0.8);
                h = (int) ((ReaderApplication.height) * 0.8);
            }
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View entitlementsFormLayout = inflater.inflate(R.layout.entitlements_form, null);
        builder.setView(entitlementsFormLayout);

        // INITIALIZE THE WEBVIEW SIGNUP FORM.
        wvSignup = (WebView) entitlementsFormLayout.findViewById(R.id.wvEntitlementsSignup);
        initWebSettings(wvSignup);

        wvSignup.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The WebView loads only the URLs that handleUrls() leaves to it.
                return EntitlementsDialog.handleUrls(url, view);
            }
        });

        wvSignup.loadUrl(EntitlementsUtil.urlForAction("signin_form", "token", KioskUtil.getEntitlementsToken(activity), kioskActivity));

        // A forced form, or one where entitlements are required, cannot be cancelled. Otherwise
        // cancelling returns to grid view 0 through the cancel listener.
        if (forcedSignupForm || PlistProperties.isEntitlementsRequired()) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
        }

        if (alert != null) {
            alert.dismiss();
        }

        alert = builder.create();
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                KioskActivity.showGridView(0);
            }
        });
        alert.show();

        // Size and transparent background are applied to the window after show, using the w and h
        // computed above.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.getWindow().setLayout(w, h);
    }

    private static void initWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDatabaseEnabled(true);

        webSettings.setSupportMultipleWindows(true);

    }

    /**
     * Handle url's pushed to this dialog; false for a page that the WebView is to load itself
     */
    public static boolean handleUrls(String url, WebView webView) {
        Uri uri = Uri.parse(url);
        // Telephone links go to the dialer through ActivityLauncher and count as handled.
        if (uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("callto")) {
            ActivityLauncher.launchCall(kioskActivity, url);
        } else {

            // Calling show again dismisses the current dialog and builds a fresh one, which is
            // cancellable unless entitlements are required.
            if (url.equals(ENTITLEMENTS_SIGNIN)) {
                // LINK TO SIGN-IN PAGE
                show(kioskActivity, false);
            } else if (url.equals(ENTITLEMENTS_REGISTER)) {
                // LINK TO REGISTER PAGE
            } else if (url.equals(ENTITLEMENTS_DIALOG_CLOSE)) {
                // LINK TO CLOSE DIALOG (SIGNUP OR SETTINGS DIALOG)
                closeEntitlementsDialogAndRestartInAppConfig();
            } else if (url.equals(ENTITLEMENTS_CLEAR_TOKEN)) {
                // CLEAR TOKEN AND CLOSE SIGNUP
                KioskUtil.clearEntitlementsToken(kioskActivity);
                // Runs after the token has been cleared, so the takeoff it triggers happens
                // without a stored token.
                closeEntitlementsDialogAndRestartInAppConfig();
            } else {
                String action = "";
                // A URL containing this parameter anywhere is opened in the external browser,
                // whatever its scheme.
                if (url.contains("tp-open-in-device-browser=1")) {
                    // OPEN URL IN DEVICE BROWSER
                    ActivityLauncher.launchBrowser(kioskActivity, url);
                } else {
                    if (uri.getQueryParameter("do") != null) {
                        action = uri.getQueryParameter("do");
                    }
                    // A URL without a "do" parameter, or with an empty one, is a plain page, and
                    // returning false lets the WebView load it.
                    if (!action.equals("")) {
                        // ACTION DETECTED
                        if (uri.getScheme().equalsIgnoreCase("tp-entitlements-set-token") || uri.getScheme().equalsIgnoreCase("tp-entitlement-set-token")) {
                            String token = uri.getHost();
                            KioskUtil.setEntitlementsToken(kioskActivity, token);
                            wvSignup.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token, kioskActivity));
                        } else {
                            // A signin action hands the WebView and the full URI carrying the form
                            // fields to EntitlementsSignupTask. Any other action is loaded again
                            // through loadUrl.
                            if (action.equals(ACTION_SIGNIN)) {
                                // SIGNIN WITH CREDENTIALS IN FORM
                                EntitlementsSignupTask signupTask = new EntitlementsSignupTask(webView, uri);
                                signupTask.execute();
                            } else {
                                // UNKNOWN ACTION, PASS IT TO THE URLHANDLER
                                loadUrl(webView, url);
                            }
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        // Every branch that handled the URL reaches this line, and true tells the WebView not to
        // load it itself.
        return true;
    }

    private static void closeEntitlementsDialogAndRestartInAppConfig() {
        if (alert != null) {
            alert.dismiss();
        }
        KioskActivity.showGridView(0);
        // Shows the grid before takeoff runs; kioskActivity must already have been set by show.
        kioskActivity.takeoff();
    }

    private static void loadUrl(final WebView wv, final String url) {
        // Posting puts the load on the WebView's message queue, so it runs after
        // shouldOverrideUrlLoading has returned.
        wv.post(new Runnable() {
            public void run() {
                wv.loadUrl(url);
            }
        });
    }

    public static void dismiss() {
        // Does nothing when no dialog was ever shown or the current one is already hidden.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }
}
