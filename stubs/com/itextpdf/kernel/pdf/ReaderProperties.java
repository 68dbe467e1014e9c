// Stand-in for iText's ReaderProperties, written from this project's calls: the reader's options,
// of which this project sets none.
package com.itextpdf.kernel.pdf;

public class ReaderProperties {
}
