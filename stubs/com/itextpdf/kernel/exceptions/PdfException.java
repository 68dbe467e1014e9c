// Stand-in for iText's PdfException, written from this project's calls: the unchecked error of the
// PDF stand-ins.
package com.itextpdf.kernel.exceptions;

public class PdfException extends RuntimeException {
    public PdfException(String message) {
        super(message);
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
