package md.cts.moldsign.pdf;

import com.itextpdf.forms.fields.PdfFormCreator;
import com.itextpdf.kernel.exceptions.PdfException;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens an existing PDF with iText.
 *
 * <p>If reading the form structure of the default open fails, the document is reopened from a
 * fresh reader with {@code unethicalReading} enabled, in append mode with a writer that discards
 * its output.
 *
 * <p>Returns an open document; call {@link PdfDocument#close()} when done.
 */
public final class PdfReading {

    private PdfReading() {
    }

    /** Supplies a fresh {@link PdfReader} each time the document is opened (so the fallback can retry). */
    @FunctionalInterface
    public interface Source {
        PdfReader reader() throws IOException;
    }

    /**
     * Opens {@code source} for reading, falling back to {@code unethicalReading} if reading the
     * form structure fails.
     *
     * @throws IOException if a reader cannot be obtained from {@code source}.
     */
    public static PdfDocument open(Source source) throws IOException {
        // First attempt is read-only, without a writer.
        PdfDocument document = new PdfDocument(source.reader());
        try {
            // Forces the form structure to be parsed so that errors in it surface inside this guard.
            PdfFormCreator.getAcroForm(document, false);
            return document;
        } catch (PdfException ex) {
            // Closing also releases the first reader, so the retry takes a new one from source.
            document.close();
            PdfReader reader = source.reader();
            // Lets iText open encrypted files despite their owner-password permissions.
            reader.setUnethicalReading(true);
            // Exceptions from this second open are not caught and reach the caller. Anything
            // written on close goes to a null stream, so the source is never modified. The caller
            // must still close the document.
            return new PdfDocument(
                reader, new PdfWriter(OutputStream.nullOutputStream()), new StampingProperties().useAppendMode());
        }
    }
}
