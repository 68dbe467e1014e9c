/*
 * Checks PdfIntegrityReasons.reason, which turns a validator message into a key, a page and
 * English text. The first matching rule wins, a path naming a page yields its number, and null,
 * blank or unknown messages fall back to the structure key with no page.
 */
package md.cts.moldsign.pdf;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PdfIntegrityReasonsTest {

    @Test
    void classifiesMessagesByFirstMatchingRule() {
        PdfIntegrityReasons.Reason content = PdfIntegrityReasons.reason("Stream changed at /Pages/3/Contents");
        assertEquals("pdf.integrity.page_content", content.key());
        // The page number is taken from the /Pages/3 segment of the path and kept as a string.
        assertEquals("3", content.page());
        assertEquals("The content of page 3 was changed", content.english());
        // The /V rule comes before the generic Annots rule; \b keeps /Vx from matching it.
        assertEquals("pdf.integrity.form_field_value", PdfIntegrityReasons.reason("Value changed at /Pages/2/Annots/0/V").key());
        assertEquals("pdf.integrity.annotations_changed", PdfIntegrityReasons.reason("Value changed at /Pages/2/Annots/0/Vx").key());
        // A message naming both /Catalog and the structure tree is a structure change.
        assertEquals("pdf.integrity.tagged_structure", PdfIntegrityReasons.reason("Added object at /Catalog/StructTreeRoot").key());
        assertEquals("The document has no signatures", PdfIntegrityReasons.explain("No signatures found"));
    }

    @Test
    void fallsBackToStructure() {
        // Null, whitespace-only and unmatched text all take the same fallback.
        for (String message : new String[]{null, " ", "Something unknown"}) {
            PdfIntegrityReasons.Reason reason = PdfIntegrityReasons.reason(message);
            assertEquals("pdf.integrity.structure", reason.key());
            assertNull(reason.page());
        }
        List<String> keys = PdfIntegrityReasons.keys();
        // keys() lists the rules in match order, with the /V rule first and the fallback last.
        assertEquals("pdf.integrity.form_field_value", keys.get(0));
        assertEquals("pdf.integrity.structure", keys.get(keys.size() - 1));
    }
}
