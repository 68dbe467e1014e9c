// Stand-in for iText's PdfPage, written from this project's calls: holds a leaf of the page tree.
package com.itextpdf.kernel.pdf;

public class PdfPage {
    private final PdfDictionary page;

    PdfPage(PdfDictionary page) {
        this.page = page;
    }

    public PdfDictionary getPdfObject() {
        return page;
    }
}
