// Stand-in for iText's PdfString, written from this project's calls: a PDF string's bytes (as Apache
// PDFBox read them, decrypted), decoded as a PDF text string by PDFBox.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSString;

public class PdfString extends PdfObject {
    private final byte[] value;

    PdfString(byte[] value) {
        this.value = value;
    }

    public byte getType() {
        return STRING;
    }

    public byte[] getValueBytes() {
        return value.clone();
    }

    /** UTF-16BE or UTF-8 with their byte order marks, else PDFDocEncoding. */
    public String toUnicodeString() {
        return new COSString(value).getString();
    }
}
