/*
 * Signs the user in to the entitlements server for a WebView-driven flow. doInBackground posts
 * device data, merged with the query parameters of the given Uri, to the "signin" action URL and
 * parses the JSON reply. onPostExecute, on the UI thread, stores a returned token and sends the
 * WebView to a success or error page. Failures end as a null result or a log line, never as a
 * thrown exception.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EntitlementsSignupTask extends AsyncTask<Void, Void, JSONObject> {
    public static final String TAG = "com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask";

    Context mContext;
    WebView mWebview;
    Uri mUri;

    /**
     * The Context is taken from the WebView rather than passed in.
     */
    public EntitlementsSignupTask(WebView wv, Uri uri) {
        mContext = wv.getContext();
        mWebview = wv;
        mUri = uri;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject jObject = null;
        try {
            Map<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("do", "signin");
            nameValuePairs.put("app_id", mContext.getPackageName());
            nameValuePairs.put("udid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            nameValuePairs.put("app_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);

            // Query parameters overwrite base entries with the same name, so a "do" parameter in
            // the Uri replaces "signin". For a repeated name, getQueryParameter gives the first
            // value.
            Set<String> querystrings = mUri.getQueryParameterNames();
            for (String name : querystrings) {
                nameValuePairs.put(name, mUri.getQueryParameter(name));
            }

            // Copy of the parameters for logging, with the password masked
            Map<String, String> nameValuePairsDebug = new HashMap<>();
            for (Map.Entry<String, String> entry : nameValuePairs.entrySet()) {
                try {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (entry.getKey().equalsIgnoreCase("password")) {
                        // Builds a string of value.length() NUL characters and turns each one into
                        // '*', so "secret" becomes "******". The key match ignores case.
                        value = new String(new char[value.length()]).replace("\0", "*");
                    }
                    nameValuePairsDebug.put(key, value);
                } catch (Exception ignored) {
                }
            }
            TMLog.i(this.getClass(), "signin " + nameValuePairsDebug.toString());


            OkHttpClient client = new OkHttpClient();
            Request request = KioskUtil.postRequest(EntitlementsUtil.urlForAction("signin", mContext), nameValuePairs);
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                jObject = new JSONObject(response.body().string());
            } else {
                // Error responses are parsed as JSON too; a body that is not JSON throws, and the
                // task returns null.
                jObject = new JSONObject(response.body().string());
                if(jObject.has("error")) {
                    TMLog.e(getClass(), "Error " + jObject.getString("error"));
                } else {
                    TMLog.e(getClass(), "Error " + response.message());
                }
            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Error " + e);
            return null;
        }
        return jObject;
    }

    @Override
    protected void onPostExecute(JSONObject json_result) {
        try {
            TMLog.i(this.getClass(), "Result:" + json_result);
            // "error" is checked first, so a reply carrying both keys counts as an error. A null
            // result makes this line throw and the catch only logs it, leaving the WebView
            // unchanged; a reply with neither key also loads nothing.
            if (json_result.has("error")) {
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_error", "error", json_result.getString("error"), mContext));
            } else if (json_result.has("token")) {
                String token = json_result.getString("token");
                // Stored through KioskUtil, which is where DownloadTask reads the value it sends
                // as "entitlement_token".
                KioskUtil.setEntitlementsToken(mContext, token);
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token, mContext));
            }
        } catch (Exception e) {
            TMLog.e(this.getClass(), "Error : " + e);
        }
    }
}
