// Stand-in for iText's PdfBoolean, written from this project's calls: a PDF boolean.
package com.itextpdf.kernel.pdf;

public class PdfBoolean extends PdfObject {
    private final boolean value;

    /**
     * Package-private in this stub; iText's constructor is public.
     */
    PdfBoolean(boolean value) {
        this.value = value;
    }

    public byte getType() {
        return BOOLEAN;
    }

    @Override public String toString() {
        return String.valueOf(value);
    }
}
