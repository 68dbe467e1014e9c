// Stand-in for iText's PdfStream, written from this project's calls: a stream's dictionary, with its
// data decoded by Apache PDFBox when first read.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.exceptions.PdfException;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.PDStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PdfStream extends PdfDictionary {
    /** Image codecs whose data is kept as stored. */
    private static final List<String> STOP_FILTERS = List.of("DCTDecode", "JPXDecode", "JBIG2Decode", "CCITTFaxDecode");

    private final COSStream stream;

    PdfStream(COSStream stream) {
        this.stream = stream;
    }

    @Override public byte getType() {
        return STREAM;
    }

    /** The decoded data; image codecs stay as stored. */
    public byte[] getBytes() {
        try (InputStream data = new PDStream(stream).createInputStream(STOP_FILTERS)) {
            return data.readAllBytes();
        } catch (IOException e) {
            throw new PdfException("Cannot decode stream", e);
        }
    }
}
