// Stand-in for iText's PdfWidgetAnnotation, written from this project's calls: holds a widget
// annotation's dictionary.
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.pdf.PdfDictionary;

public class PdfWidgetAnnotation {
    private final PdfDictionary widget;

    public PdfWidgetAnnotation(PdfDictionary widget) {
        this.widget = widget;
    }

    /** The widget's dictionary, the same instance its reference resolves to. */
    public PdfDictionary getPdfObject() {
        return widget;
    }
}
