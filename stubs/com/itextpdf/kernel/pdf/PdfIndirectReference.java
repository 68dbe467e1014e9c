// Stand-in for iText's PdfIndirectReference, written from this project's calls: an object number and
// generation in one document, resolved through that document once.
package com.itextpdf.kernel.pdf;

public class PdfIndirectReference extends PdfObject {
    private final PdfDocument document;
    private final int objNumber, genNumber;
    private PdfObject refersTo;

    PdfIndirectReference(PdfDocument document, int objNumber, int genNumber) {
        this.document = document;
        this.objNumber = objNumber;
        this.genNumber = genNumber;
    }

    public byte getType() {
        return INDIRECT_REFERENCE;
    }

    public int getObjNumber() {
        return objNumber;
    }

    public int getGenNumber() {
        return genNumber;
    }

    /** The object, the same instance on every call; the null object when it is missing or free. */
    public PdfObject getRefersTo() {
        if (refersTo == null) refersTo = document.load(this);
        return refersTo;
    }

    @Override public String toString() {
        return objNumber + " " + genNumber + " R";
    }
}
