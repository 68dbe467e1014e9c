/*
 * Exercises PdfIntegrityValidator on files made by SignedPdfs. analyze throws IOException when
 * nothing can be verified, and otherwise returns a Report that lists the signatures in document
 * order, each intact, failed or signed after a modification, plus the first modification. validate
 * throws that modification instead, with the same message.
 */
package md.cts.moldsign.pdf;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static md.cts.moldsign.pdf.SignedPdfs.DETACHED;
import static md.cts.moldsign.pdf.SignedPdfs.TIMESTAMP;
import static md.cts.moldsign.pdf.SignedPdfs.changeContent;
import static md.cts.moldsign.pdf.SignedPdfs.sign;
import static md.cts.moldsign.pdf.SignedPdfs.unsigned;
import static org.junit.jupiter.api.Assertions.*;

class PdfIntegrityValidatorTest {

    /**
     * Runs analyze, requires an IOException and returns its message for comparison.
     */
    private static String failure(byte[] pdf) {
        return assertThrows(IOException.class, () -> PdfIntegrityValidator.analyze(pdf)).getMessage();
    }

    @Test
    void rejectsWhatItCannotVerify() throws IOException {
        // An empty array fails before any parsing, under the same message as an oversized one.
        assertEquals("Empty or oversized PDF", failure(new byte[0]));
        byte[] pdf = unsigned();
        assertEquals("No signatures found", failure(pdf));
        // Four bytes of text after the final EOF are covered by no signature. The file is still
        // unsigned, yet this message is the one reported, not the missing-signature one.
        byte[] appended = Arrays.copyOf(pdf, pdf.length + 4);
        System.arraycopy("junk".getBytes(StandardCharsets.US_ASCII), 0, appended, pdf.length, 4);
        assertEquals("Unsigned data after PDF EOF", failure(appended));
    }

    @Test
    void signedOnceIsIntact() throws IOException {
        byte[] signed = sign(unsigned(), DETACHED, 0);
        PdfIntegrityValidator.validate(signed);
        PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(signed);
        assertEquals(List.of("Signature1"), report.signatureNames());
        assertTrue(report.intact("Signature1"));
        assertTrue(report.isIntact());
    }

    @Test
    void contentChangedAfterSigningIsFound() throws IOException {
        byte[] signed = sign(unsigned(), DETACHED, 0);
        byte[] changed = changeContent(signed);
        // changeContent appends an incremental update that replaces page 1's stream, so the signed
        // revision survives but the newest one differs from it.
        IOException thrown = assertThrows(IOException.class, () -> PdfIntegrityValidator.validate(changed));
        PdfIntegrityReasons.Reason reason = PdfIntegrityReasons.reason(thrown.getMessage());
        assertEquals("pdf.integrity.page_content", reason.key());
        assertEquals("1", reason.page());
        PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(changed);
        assertEquals(thrown.getMessage(), report.modification().getMessage());
        // The signed revision ends where it did when signed, but for the whitespace the update starts with.
        assertTrue(report.intactLength() >= signed.length && new String(changed, signed.length,
                report.intactLength() - signed.length, StandardCharsets.ISO_8859_1).isBlank());
        assertEquals("Signature1", report.lastSignatureBeforeModification());

        // Signing the changed file adds Signature2 over the modified bytes. The old signature
        // stays intact, and the new one counts as signed after a modification rather than as
        // failed.
        PdfIntegrityValidator.Report resigned = PdfIntegrityValidator.analyze(sign(changed, DETACHED, 0));
        assertTrue(resigned.intact("Signature1"));
        assertTrue(resigned.signedAfterModification("Signature2"));
    }

    @Test
    void laterSignaturesAndTimestampsKeepEarlierOnesIntact() throws IOException {
        PdfIntegrityValidator.Report twice = PdfIntegrityValidator.analyze(sign(sign(unsigned(), DETACHED, 0), DETACHED, 0));
        assertEquals(List.of("Signature1", "Signature2"), twice.signatureNames());
        assertTrue(twice.intact("Signature1") && twice.intact("Signature2") && twice.isIntact());

        PdfIntegrityValidator.Report stamped = PdfIntegrityValidator.analyze(sign(sign(unsigned(), DETACHED, 0), TIMESTAMP, 0));
        assertTrue(stamped.intact("Signature1") && stamped.intact("Signature2") && stamped.isIntact());
    }

    @Test
    void tamperedSignedBytesBreakTheSignature() throws IOException {
        byte[] signed = sign(unsigned(), DETACHED, 0);
        String text = new String(signed, StandardCharsets.ISO_8859_1);
        // Overwrites the 'o' of (Hello), at offset 5 from the parenthesis, inside the signed byte
        // range, so the signature no longer matches its bytes.
        signed[text.indexOf("(Hello)") + 5] = 'p';
        PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(signed);
        IOException failure = report.signatureFailure("Signature1");
        // Such a failure is a BrokenSignatureException carrying the field name, and the same
        // instance is the report's firstFailure.
        assertEquals("Signature1", assertInstanceOf(BrokenSignatureException.class, failure).getSignatureName());
        assertSame(failure, report.firstFailure());
        assertFalse(report.intact("Signature1"));
    }

    @Test
    void docMdpDecidesWhetherMoreSignaturesMayFollow() throws IOException {
        // With P = 1, the certification signature forbids any later signature, so Signature2 is
        // reported as a modification while Signature1 stays intact. With P = 2, a second signature
        // is allowed.
        PdfIntegrityValidator.Report locked = PdfIntegrityValidator.analyze(sign(sign(unsigned(), DETACHED, 1), DETACHED, 0));
        assertEquals("DocMDP prohibits additional signatures", locked.modification().getMessage());
        assertTrue(locked.intact("Signature1"));
        assertTrue(locked.signedAfterModification("Signature2"));

        PdfIntegrityValidator.Report open = PdfIntegrityValidator.analyze(sign(sign(unsigned(), DETACHED, 2), DETACHED, 0));
        assertNull(open.modification());
        assertTrue(open.intact("Signature2"));
    }
}
