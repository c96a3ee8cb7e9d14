/*
 * Registers the device's push token with the server's "registerDevice" endpoint on a background
 * thread, then reports the outcome with a Toast on the UI thread. doInBackground returns the HTTP
 * reason phrase only when a 2xx body contains no "error" text; otherwise it returns null and
 * leaves the reason in the static success flag and error_code. onPostExecute reads these to choose
 * an ErrorCodes message. Because both are static, tasks running at the same time share them.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Register this device to twixl back end
 *
 */
public class RegisterDeviceTask extends AsyncTask<String, Void, String> {
    
    private static boolean success;
    private static String TAG = RegisterDeviceTask.class.getName();
    public Context mContext;
    private String mRegId;
    private String mUuid;
    private static int error_code;
    private boolean mIsFromDebugDialog;
    
    public RegisterDeviceTask(String regId, String uuid, long installDate, Context c, boolean fromDebugDialog) {
        this.mRegId = regId;
        this.mUuid = uuid;
        this.mContext = c;
        mIsFromDebugDialog = fromDebugDialog;
    }
    
    @Override
    protected String doInBackground(String... params) {
        // success is reset on each run, but error_code is not, so it keeps its last failure value
        // until a new failure overwrites it.
        success = true;
        try {
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            // mUuid must be non-null; its dashes are removed before sending, and a null value
            // throws, which ends with code 9.
            TMLog.d(getClass(), "Values: " + PlistProperties.getAppKey() + " ; " + mUuid.replace("-", ""));
            TMLog.d(getClass(), "Reg id : " + mRegId);
            nameValuePairs.put("app_key",PlistProperties.getAppKey());
            nameValuePairs.put("token", mRegId);
            nameValuePairs.put("uuid", mUuid.replace("-", ""));
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("os_version", android.os.Build.VERSION.SDK_INT + "");
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            // Only registrations started from the debug dialog send a device name and the
            // test_device flag.
            if (mIsFromDebugDialog) {
                nameValuePairs.put("name", KioskUtil.getDeviceName(mContext));
                nameValuePairs.put("test_device", "1");
            }
            nameValuePairs.put("app_version", PlistProperties.getAppVersion());
            nameValuePairs.put("twixl_version",PlistProperties.getTwixlPublisherVersion());
            nameValuePairs.put("twixl_build",PlistProperties.getTwixlPublisherBuild());
            nameValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            nameValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            nameValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext));
            nameValuePairs.put("screen_width", ReaderApplication.getScreenWidth() + "");
            nameValuePairs.put("screen_height", ReaderApplication.getScreenHeight() + "");
            nameValuePairs.put("supported_formats", "pdf,jpg");
            TMLog.i(getClass(), "register " +nameValuePairs.keySet().toString());
            
            OkHttpClient client = new OkHttpClient();
            Request request = KioskUtil.postRequest(PlistProperties.getServerUrl() + "registerDevice", nameValuePairs);
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                // Any occurrence of "error", in any case and anywhere in the body, makes a 2xx
                // reply count as a failure; lowercasing with Locale.ENGLISH keeps the match
                // independent of the device locale.
                if (result.toLowerCase(Locale.ENGLISH).contains("error")) {
                 registrationErrorHandling(result);
                } else {
                    return response.message();
                }
            } else {
                // The unread body is closed so the connection's resources are released.
                response.body().close();
                success = false;
                error_code = 7;
            }
            
        } catch (Exception e) {
            success = false;
            error_code = 9;
        }
        if (!success)
            TMLog.e(getClass(), "Error registering push " + error_code);
        return null;
    }
    
    /**
     * Matching is case-sensitive on the raw body, and later matches override earlier ones. For
     * example, "bad token and uuid" sets 2 and then 4, leaving 4. With no match, error_code keeps
     * its previous value.
     */
    private static void registrationErrorHandling(String message) {
        success = false;
        TMLog.e(RegisterDeviceTask.class, "Error while registering your device " + message);
        if (message.contains("type")) {
            error_code = 1;
        }
        if (message.contains("token")) {
            error_code = 2;
        }
        if (message.contains("application key")) {
            error_code = 3;
        }
        if (message.contains("uuid")) {
            error_code = 4;
        }
        if (message.contains("os_version")) {
            error_code = 5;
        }
    }
    
    @Override
    protected void onPostExecute(String result) {
        // A null result covers every failure path in doInBackground; the message is looked up from
        // the shared error_code.
        if (result == null || !success) {
            TMLog.e(getClass(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code));
            Toast.makeText(mContext.getApplicationContext(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
            return;
        }
        
        // A successful ordinary registration shows nothing; only test-device registrations confirm
        // success.
        if (mIsFromDebugDialog)
            Toast.makeText(mContext.getApplicationContext(), "Your device is now registered as a test device", Toast.LENGTH_LONG).show();
    }
}
