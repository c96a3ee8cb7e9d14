// Stand-in for the unavailable PlugPDF SDK: what ReaderView reports about annotations. A listener
// returns true when it has handled the annotation.
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {

    boolean onLongPressDown(BaseAnnot annot);

    boolean onTapUp(BaseAnnot annot);

    boolean onDoEditMenu(BaseAnnot annot, int x, int y);
}
