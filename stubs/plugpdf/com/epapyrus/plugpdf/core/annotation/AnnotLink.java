// Stand-in for the unavailable PlugPDF SDK: a link annotation found by ReaderView with pdfbox.
// Its destination is "URI:<target>" for a web link and "GOTO:<page index>" for a link inside the
// document.
package com.epapyrus.plugpdf.core.annotation;

public class AnnotLink extends BaseAnnot {

    private final String destination;

    public AnnotLink(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
