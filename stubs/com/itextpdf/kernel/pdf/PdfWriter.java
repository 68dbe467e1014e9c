// Stand-in for iText's PdfWriter, written from this project's calls: where a document opened with a
// writer puts its bytes when it is closed.
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter {
    final OutputStream output;

    public PdfWriter(OutputStream output) {
        this.output = output;
    }
}
