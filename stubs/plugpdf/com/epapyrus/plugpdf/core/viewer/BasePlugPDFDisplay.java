// Stand-in for the unavailable PlugPDF SDK: the display settings ReaderView takes.
package com.epapyrus.plugpdf.core.viewer;

public class BasePlugPDFDisplay {

    // HORIZONTAL shows one page at a time, BILATERAL_HORIZONTAL two pages side by side
    public enum PageDisplayMode { HORIZONTAL, BILATERAL_HORIZONTAL }

    // MINIMUM fits the whole page into the view, WIDTH fits its width
    public enum FitType { MINIMUM, WIDTH }
}
