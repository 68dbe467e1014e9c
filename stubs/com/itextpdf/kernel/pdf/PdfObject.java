// Stand-in for iText's PdfObject, written from this project's calls: the base of the stand-ins' own
// object model, which PdfDocument fills from Apache PDFBox's parsed objects.
package com.itextpdf.kernel.pdf;

public abstract class PdfObject {
    static final byte ARRAY = 1, BOOLEAN = 2, DICTIONARY = 3, INDIRECT_REFERENCE = 5, NAME = 6, NULL = 7,
            NUMBER = 8, STREAM = 9, STRING = 10;

    private PdfIndirectReference indirectReference;

    /** One of the type constants above, a different one for each kind of object. */
    public abstract byte getType();

    /** The reference of an indirect object, null for a direct one. */
    public PdfIndirectReference getIndirectReference() {
        return indirectReference;
    }

    void setIndirectReference(PdfIndirectReference indirectReference) {
        this.indirectReference = indirectReference;
    }

    public boolean isNull() {
        return false;
    }
}
