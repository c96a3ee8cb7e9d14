// Stand-in for the unavailable PlugPDF SDK: a PDF document read with pdfbox (page count, page
// sizes, outline, drawing a page into an android Bitmap).
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PDFDocument {

    private final PDDocument document;
    private boolean released;

    public PDFDocument(String path, String password) throws IOException {
        document = PDDocument.load(new File(path), password);
    }

    public PDFDocument(byte[] data, int length, String password) throws IOException {
        document = PDDocument.load(Arrays.copyOf(data, length), password);
    }

    // the pdfbox document, for the viewer's link annotations
    public PDDocument getDocument() {
        return document;
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    // size in points of the page as it is shown (crop box, turned by the page's rotation)
    public PointF getPageSize(int page) {
        PDPage p = document.getPage(page);
        PDRectangle box = p.getCropBox();
        if (p.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    // the whole outline depth first; null when the document has none
    public List<OutlineItem> getOutline() throws IOException {
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline == null) return null;
        List<OutlineItem> items = new ArrayList<OutlineItem>();
        addOutline(outline.children(), 0, items);
        return items;
    }

    private void addOutline(Iterable<PDOutlineItem> children, int deps, List<OutlineItem> items) throws IOException {
        for (PDOutlineItem item : children) {
            PDPage page = item.findDestinationPage(document);
            items.add(new OutlineItem(item.getTitle(), deps, page == null ? -1 : document.getPages().indexOf(page)));
            addOutline(item.children(), deps + 1, items);
        }
    }

    /**
     * Draws the page scaled to bmpW x bmpH and copies the part (x, y, w, h) of it into the bitmap
     * at (x, y). shade is the grey level (0..255) of the paper under the page's content.
     */
    public void drawPage(int page, Bitmap bitmap, int bmpW, int bmpH, int x, int y, int w, int h, double shade) throws IOException {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int level = (int) shade;
        g.setBackground(new java.awt.Color(level, level, level));
        g.clearRect(0, 0, w, h);
        g.translate(-x, -y);
        new PDFRenderer(document).renderPageToGraphics(page, g, bmpW / size.x, bmpH / size.y);
        g.dispose();
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, x, y, w, h);
    }

    public boolean wasReleased() {
        return released;
    }

    public void release() throws IOException {
        document.close();
        released = true;
    }
}
