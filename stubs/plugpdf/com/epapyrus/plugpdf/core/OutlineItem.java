// Stand-in for the unavailable PlugPDF SDK: one outline (table of contents) entry as read by
// PDFDocument.getOutline with pdfbox.
package com.epapyrus.plugpdf.core;

public class OutlineItem {

    private final String title;
    private final int deps;
    private final int pageIdx;

    public OutlineItem(String title, int deps, int pageIdx) {
        this.title = title;
        this.deps = deps;
        this.pageIdx = pageIdx;
    }

    public String getTitle() {
        return title;
    }

    // nesting depth, 0 for a top level entry
    public int getDeps() {
        return deps;
    }

    // zero-based index of the page the entry points to, -1 when it points nowhere
    public int getPageIdx() {
        return pageIdx;
    }
}
