// Stand-in for iText's StampingProperties, written from this project's calls: the options of a
// document opened with a writer. Nothing here changes a document, so append mode is the only mode.
package com.itextpdf.kernel.pdf;

public class StampingProperties {
    /**
     * Append mode is not recorded, unlike iText, where it makes closing the document write an
     * incremental update.
     */
    public StampingProperties useAppendMode() {
        return this;
    }
}
