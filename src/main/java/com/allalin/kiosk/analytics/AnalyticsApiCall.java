/*
 * Posts one analytics payload to the server on a background thread, and its Boolean result says
 * whether the server answered with a success status. The caller passes the payload as the first
 * execute argument. The app key from PlistProperties goes both into the form fields and into the
 * query string.
 */
package com.allalin.kiosk.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsApiCall extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = AnalyticsApiCall.class.getCanonicalName();

    public AnalyticsApiCall(Context mContext) {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Stays false when any step throws or the status is unsuccessful, so a network failure and
        // a server rejection both give false.
        Boolean success = false;
        try {
            Map<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("body", params[0]);

            OkHttpClient client = new OkHttpClient();
            Request request = KioskUtil.postRequest(PlistProperties.getServerUrl() + "analytics?app_key=" + PlistProperties.getAppKey(), nameValuePairs);
            Response response = client.newCall(request).execute();

            success = response.isSuccessful();
            // Closing the body releases the connection; it runs only after the status has been
            // read.
            response.body().close();

        } catch (Exception exception) {
            TMLog.e(getClass(), "Something went wrong while posting the analytics events: " + exception);
        }

        return success;

    }
}
