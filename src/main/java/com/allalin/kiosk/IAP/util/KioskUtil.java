/*
 * Static helpers shared across the kiosk: recursive file deletion that also clears Picasso's
 * memory cache, a Wi-Fi/mobile connectivity check, and getters and setters for values kept in
 * separate private SharedPreferences files (install date, device name, selected category,
 * entitlements token). The screen size is stored in static fields on ReaderApplication by
 * setOrientationAndWidthHeight, and isPortrait reads those fields, so the setter must run first.
 * It also scans bundled web assets for a tp-close link, builds padded SHA-1 hex strings, and
 * builds OkHttp form POST requests.
 */
package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.ReaderApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class KioskUtil {
    private static String TAG = KioskUtil.class.getName();

    public static final String PREF_DEVICE_NAME = "devicename";
    public static final String PREF_SELECTED_CATEGORY = "selectedCategory";

    /**
     * Deletes depth-first so a directory is emptied before its own delete. A child whose path
     * string is exactly "thumbnails" is kept, and then its parent's delete has nothing to show for
     * it. A deleted file leaves no image in Picasso's memory cache under the reader's URL for it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {

            for (File child : fileOrDirectory.listFiles()) {
                if (!child.toString().equals("thumbnails")) {

                    deleteRecursive(child);
                }
            }
        }

        Picasso.with(ReaderApplication.getAppContext()).invalidate("file:///" + fileOrDirectory);
        fileOrDirectory.delete();
    }

    @SuppressWarnings("deprecation")
    public static boolean haveNetworkConnection(Context c) {
        // Only networks whose type name is WIFI or MOBILE count, so a connected network of any
        // other type leaves both flags false.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // check if there is network
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;

    }

    public static long getInstallDate(Context c) {
        // Nothing shown here writes install_date, and the getter returns 0 when it was never
        // stored.
        SharedPreferences settings = c.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
        return settings.getLong("install_date", 0);
    }

    public static String getDeviceName(Context c) {
        SharedPreferences settings = c.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
        String devicename = settings.getString(PREF_DEVICE_NAME, "");
        // An empty string counts as unset, so after setDeviceName(c, "") the next call stores
        // Build.MODEL again and returns it.
        if (devicename.equals("")) {
            SharedPreferences.Editor editor = settings.edit();
            devicename = Build.MODEL;
            editor.putString(PREF_DEVICE_NAME, devicename);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process already sees the stored model.
            editor.apply();
        }

        return devicename;
    }

    public static void setDeviceName(Context c, String deviceName) {
        SharedPreferences settings = c.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREF_DEVICE_NAME, deviceName);
        editor.apply();
    }

    public static void setSelectedCategory(Context c, String selectedCategory) {
        // The category lives in its own preferences file, apart from the device name and token
        // files.
        SharedPreferences settings = c.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREF_SELECTED_CATEGORY, selectedCategory);
        editor.apply();
    }

    public static String getSelectedCategory(Context c) {
        SharedPreferences settings = c.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);

        // Returns "" when no category has been chosen yet.
        return settings.getString(PREF_SELECTED_CATEGORY, "");
    }

    /**
     * Returns true only when the asset at WebResources/ plus the given relative path contains the
     * tp-close link; a missing or unreadable asset is caught and gives false.
     */
    public static boolean containsTpClose(Context mContext, String url) {
        boolean retval = false;

        AssetManager mgr = mContext.getAssets();

        InputStream is = null;
        try {
            is = mgr.open("WebResources/" + url);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The whole asset is decoded with the platform default charset before searching.
            String s = new String(buffer);

            String searchphrase = "<a href=\"tp-close://";

            if (s.contains(searchphrase)) {
                retval = true;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return retval;

    }

    public static void setOrientationAndWidthHeight(Activity activity) {
        // find out the orientation and with/height of the screen
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // These static fields are shared app-wide, and isPortrait compares them.
        ReaderApplication.width = dm.widthPixels;
        ReaderApplication.height = dm.heightPixels;
    }

    public static boolean isPortrait() {
        // Equal width and height count as landscape, e.g. 1200x1200 returns false.
        return (ReaderApplication.height > ReaderApplication.width);
    }

    public static String sha1Hash(String toHash) {
        String hash = null;
        try {
            // On NoSuchAlgorithmException the stack trace is printed and null is returned.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(toHash.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the value positive, but BigInteger drops leading zeros. A 160-bit
            // digest is 40 hex digits, so one that starts with zero nibbles comes out shorter.
            hash = new BigInteger(1, digest.digest()).toString(16);
            // Restores the dropped zeros, e.g. a digest starting 0x00a... becomes "00a..." again.
            while (hash.length() < 40) hash = "0" + hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    // entitlements
    public static String getEntitlementsToken(Context c) {
        SharedPreferences settings = c.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
        // An empty string means no token is held.
        return settings.getString("token", "");
    }

    public static void clearEntitlementsToken(Context context) {
        // This goes through setEntitlementsToken, so Analytics gets signinWithUserID with an empty
        // string before signout.
        setEntitlementsToken(context, "");
        Analytics.signout();
    }

    public static String setEntitlementsToken(Context c, String token) {
        SharedPreferences settings = c.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", token);
        editor.apply();

        // Every stored token, including an empty one, is reported to Analytics as the user ID.
        Analytics.signinWithUserID(token);

        return token;
    }

    public static Request postRequest(String url, Map<String, String> parameters) throws Exception {
        FormEncodingBuilder encodingBuilder = new FormEncodingBuilder();

        // Entries with a null key or value are skipped, e.g. {a=1, b=null} gives the body a=1.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null)
                encodingBuilder.add(entry.getKey(), entry.getValue());
        }

        RequestBody formBody = encodingBuilder.build();
        return new Request.Builder().url(url).post(formBody).build();
    }

}
