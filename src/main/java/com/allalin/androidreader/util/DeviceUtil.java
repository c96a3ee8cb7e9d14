/*
 * Gives a per-install device identifier stored in private preferences, plus the device's type,
 * taken from a resource flag, and its model name.
 */
package com.allalin.androidreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;

import java.util.UUID;

/**
 * The device's identity: a UUID made once and kept in "UUID_DB" (with the install date), its type and
 * its model.
 */
public class DeviceUtil {

    /**
     * Synchronized so that concurrent first calls cannot each create and store a different UUID.
     * commit writes synchronously, so the id and the install time are stored before this returns.
     */
    public static synchronized String getUUID(Context c) {
        SharedPreferences settings = c.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
        String uuid = settings.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            settings.edit().putString("uuid", uuid).putLong("install_date", System.currentTimeMillis()).commit();
        }
        return uuid;
    }

    public static String getDeviceType() {
        return ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
