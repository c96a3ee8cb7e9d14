// Stand-in for the unavailable PlugPDF SDK: the base of the annotations ReaderView reports.
package com.epapyrus.plugpdf.core.annotation;

public class BaseAnnot {
}
