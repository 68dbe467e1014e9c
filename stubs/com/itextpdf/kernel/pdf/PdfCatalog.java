// Stand-in for iText's PdfCatalog, written from this project's calls: holds the document catalog.
package com.itextpdf.kernel.pdf;

public class PdfCatalog {
    private final PdfDictionary catalog;

    PdfCatalog(PdfDictionary catalog) {
        this.catalog = catalog;
    }

    public PdfDictionary getPdfObject() {
        return catalog;
    }
}
