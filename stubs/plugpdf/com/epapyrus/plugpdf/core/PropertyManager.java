// Stand-in for the unavailable PlugPDF SDK: the viewer settings PdfActivity sets. ReaderView reads
// the page gap and the cover display; zoom and preview quality are kept (the stand-in has no zoom).
package com.epapyrus.plugpdf.core;

public class PropertyManager {

    private static double maximumZoomLevel = 3;
    private static int pageGap = 0;
    private static boolean useBilateralCoverDisplay = false;
    private static double previewQualityCoef = 1;

    public static void setMaximumZoomLevel(double level) {
        maximumZoomLevel = level;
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
        previewQualityCoef = coef;
    }
}
