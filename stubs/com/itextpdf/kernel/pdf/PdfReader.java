// Stand-in for iText's PdfReader, written from this project's calls: holds the bytes of one PDF and
// parses them with Apache PDFBox, strictly, and leniently (rebuilding the cross-reference) only when
// that fails.
package com.itextpdf.kernel.pdf;

import com.itextpdf.io.source.IRandomAccessSource;
import com.itextpdf.kernel.exceptions.PdfException;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdfparser.XrefTrailerResolver;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;

public class PdfReader {
    /** The whole PDF: exactly the source's bytes, even when the source is a window of a larger file. */
    final byte[] bytes;
    boolean unethicalReading;
    private long lastXref = -1;
    private boolean rebuiltXref;

    public PdfReader(IRandomAccessSource source, ReaderProperties properties) throws IOException {
        require(source.length() <= Integer.MAX_VALUE, "PDF too large");
        // The whole source is copied into memory here, where iText reads it on demand; properties
        // is never read, unlike iText, which takes passwords and certificates for encrypted files
        // from it.
        bytes = new byte[(int) source.length()];
        for (int read = 0, count; read < bytes.length; read += count) {
            count = source.get(read, bytes, read, bytes.length - read);
            require(count > 0, "Unexpected end of PDF source");
        }
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    /** The PDF's bytes, for the signature stand-ins; not to be changed. */
    public byte[] getSourceBytes() {
        return bytes;
    }

    /** Lets a document opened with a writer be read without the owner's permission. */
    public void setUnethicalReading(boolean unethicalReading) {
        this.unethicalReading = unethicalReading;
    }

    /** The startxref offset that parsing used. */
    public long getLastXref() {
        return lastXref;
    }

    /** True when only the lenient parse, which rebuilds a broken cross-reference, could read the file. */
    public boolean hasRebuiltXref() {
        return rebuiltXref;
    }

    /** A parsed document and the trailer of its newest cross-reference section. */
    record Parsed(PDDocument document, COSDictionary trailer) {
    }

    Parsed parse() {
        try {
            return parse(false);
        } catch (IOException strict) {
            try {
                Parsed parsed = parse(true);
                rebuiltXref = true;
                return parsed;
            } catch (IOException e) {
                e.addSuppressed(strict);
                throw new PdfException("Cannot read PDF: " + e.getMessage(), e);
            }
        }
    }

    private Parsed parse(boolean lenient) throws IOException {
        COSDictionary[] newest = new COSDictionary[1];
        PDFParser parser = new PDFParser(new RandomAccessReadBuffer(bytes)) {
            {
                // The first trailer set is the one of the section that startxref names.
                xrefTrailerResolver = new XrefTrailerResolver() {
                    @Override public void setTrailer(COSDictionary trailer) {
                        if (newest[0] == null) newest[0] = trailer;
                        super.setTrailer(trailer);
                    }
                };
            }
        };
        PDDocument document = parser.parse(lenient);
        lastXref = document.getDocument().getStartXref();
        return new Parsed(document, newest[0] != null ? newest[0] : document.getDocument().getTrailer());
    }
}
