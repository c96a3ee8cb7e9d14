// Stand-in for the unavailable PlugPDF SDK. There is no licence to check against here, so init
// always refuses the key; the viewer classes of this stand-in work without it.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {

    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("licence refused: " + licenseKey);
    }

    public static void setUpdateCheckEnabled(boolean enabled) {
        // this stand-in never checks for updates
    }
}
