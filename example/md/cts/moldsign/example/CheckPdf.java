/*
 * Reads the named PDF wholly into memory, runs PdfIntegrityValidator.analyze on it and prints one
 * line per signature, then any modification found after signing. Every exception is rendered by
 * describe as reason key, English text and raw message.
 */
package md.cts.moldsign.example;

import md.cts.moldsign.pdf.PdfIntegrityReasons;
import md.cts.moldsign.pdf.PdfIntegrityValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prints whether each signature of the PDF file named on the command line is intact, signed after a
 * modification, or failed, with the reason key and English text of a failure or modification.
 * Exits 1 when the file cannot be analysed at all, for instance when it has no signatures.
 */
public final class CheckPdf {
    private CheckPdf() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: CheckPdf FILE.pdf");
            System.exit(2);
        }
        PdfIntegrityValidator.Report report;
        // The catch also covers a file that cannot be read, which is reported like an unverifiable
        // PDF.
        try {
            report = PdfIntegrityValidator.analyze(Files.readAllBytes(Path.of(args[0])));
        } catch (IOException e) {
            System.out.println("not verified: " + describe(e));
            System.exit(1);
            // Unreachable after exit, but lets the compiler treat report as definitely assigned.
            return;
        }
        for (String name : report.signatureNames()) {
            IOException failure = report.signatureFailure(name);
            // A signature failure wins; only otherwise does intact decide between the two other
            // outcomes.
            System.out.println(name + ": " + (failure != null ? "failed: " + describe(failure)
                    : report.intact(name) ? "intact" : "signed after a modification"));
        }
        if (report.modification() != null) System.out.println("modified after signing: " + describe(report.modification()));
    }

    private static String describe(IOException e) {
        PdfIntegrityReasons.Reason reason = PdfIntegrityReasons.reason(e.getMessage());
        return reason.key() + " - " + reason.english() + " (" + e.getMessage() + ")";
    }
}
