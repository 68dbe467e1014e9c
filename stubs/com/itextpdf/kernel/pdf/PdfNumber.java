// Stand-in for iText's PdfNumber, written from this project's calls: a PDF integer or real, printed
// as in PDF.
package com.itextpdf.kernel.pdf;

import java.math.BigDecimal;

public class PdfNumber extends PdfObject {
    private final double value;
    private final boolean integer;

    PdfNumber(long value) {
        this.value = value;
        this.integer = true;
    }

    PdfNumber(double value) {
        this.value = value;
        this.integer = false;
    }

    public byte getType() {
        return NUMBER;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return (long) value;
    }

    public double doubleValue() {
        return value;
    }

    @Override public String toString() {
        return integer ? String.valueOf((long) value) : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
