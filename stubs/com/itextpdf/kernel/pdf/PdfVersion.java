// Stand-in for iText's PdfVersion, written from this project's calls: the version in a PDF header.
package com.itextpdf.kernel.pdf;

public class PdfVersion {
    private final String version;

    PdfVersion(String version) {
        this.version = version;
    }

    /** The version as a name, such as /1.7. */
    public PdfName toPdfName() {
        return new PdfName(version);
    }
}
