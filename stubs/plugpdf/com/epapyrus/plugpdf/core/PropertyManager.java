// Stand-in for the unavailable PlugPDF SDK: the viewer settings PdfActivity sets. ReaderView reads
// the page gap and the cover display; it has no zoom and one preview quality.
package com.epapyrus.plugpdf.core;

public class PropertyManager {

    private static int pageGap = 0;
    private static boolean useBilateralCoverDisplay = false;

    public static void setMaximumZoomLevel(double level) {
    }

    public static void setPageGap(int gap) {
        pageGap = gap;
    }

    public static int getPageGap() {
        return pageGap;
    }

    public static void setUseBilateralCoverDisplay(boolean use) {
        useBilateralCoverDisplay = use;
    }

    public static boolean isUseBilateralCoverDisplay() {
        return useBilateralCoverDisplay;
    }

    public static void setPreviewQualityCoef(double coef) {
    }
}
