/*
 * Checks that PdfReading.open, given a supplier of readers, normally opens a document with one
 * reader. When the first attempt trips over a malformed interactive form, it asks for a second
 * reader and still yields a usable one-page document.
 */
package md.cts.moldsign.pdf;

import com.itextpdf.io.source.RandomAccessSourceFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.ReaderProperties;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PdfReadingTest {

    /** Opens pdf through PdfReading and returns how many readers it took. */
    private static int open(byte[] pdf) throws IOException {
        // Counts calls to the supplier; an AtomicInteger is used because the lambda can capture
        // only an effectively final variable.
        AtomicInteger readers = new AtomicInteger();
        try (PdfDocument document = PdfReading.open(() -> {
            readers.incrementAndGet();
            return new PdfReader(new RandomAccessSourceFactory().createSource(pdf), new ReaderProperties());
        })) {
            assertEquals(1, document.getNumberOfPages());
        }
        return readers.get();
    }

    @Test
    void opensAndFallsBackOnAMalformedForm() throws IOException {
        byte[] pdf = SignedPdfs.unsigned();
        assertEquals(1, open(pdf));
        try (PDDocument document = Loader.loadPDF(pdf)) {
            COSDictionary form = new COSDictionary();
            // Sets /Fields to a number instead of an array, which the form reader rejects as
            // malformed.
            form.setInt(COSName.FIELDS, 5);
            document.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, form);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            assertEquals(2, open(output.toByteArray()));
        }
    }
}
