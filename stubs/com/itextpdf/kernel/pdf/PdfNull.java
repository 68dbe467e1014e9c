// Stand-in for iText's PdfNull, written from this project's calls: the PDF null object, which a
// missing or free object also resolves to.
package com.itextpdf.kernel.pdf;

public class PdfNull extends PdfObject {
    static final PdfNull PDF_NULL = new PdfNull();

    public byte getType() {
        return NULL;
    }

    @Override public boolean isNull() {
        return true;
    }

    @Override public String toString() {
        return "null";
    }
}
