/*
 * Keeps a shared static reference to the kiosk activity and uses it to resolve the kiosk root
 * folder path through FileLocator.
 */
package com.allalin.kiosk;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

public class KioskLocation {

    public static KioskActivity kioskActivity;

    public static String getKioskRootFolder() {
        // Sets the global application type to kiosk as a side effect, so each call changes shared
        // state before the lookup.
        ReaderApplication.appType = Publication.Type.kiosk;
        return FileLocator.getPathForUrl("", kioskActivity, 0, 0, 0 ,false).toString();
    }


}
