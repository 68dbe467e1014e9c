package md.cts.moldsign.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates technical integrity failure messages into stable, machine-readable reason keys of the
 * form
 *
 * <pre>
 *   pdf.integrity.&lt;key&gt;   // a short, fixed English sentence
 * </pre>
 *
 * The page number of a page-scoped case is carried separately in the optional {@code page} field
 * rather than fused into the key.
 *
 * <p>Unrecognised messages fall back to {@link #STRUCTURE}.
 */
public final class PdfIntegrityReasons {

    private static final String KEY_PREFIX = "pdf.integrity.";

    private PdfIntegrityReasons() {
    }

    /**
     * A classified failure: a stable {@link #key()}, the optional page {@link #page()} number that
     * key is scoped to ({@code null} when the original text named no page), and the pre-resolved
     * {@link #english()} text.
     */
    public record Reason(String key, String page, String english) {
    }

    /** One classification rule: a pattern (optionally with group 1 as the page), the key, and the
     *  English text bound to that key. */
    private record Rule(Pattern pattern, String key, String text) {
    }

    /**
     * Order matters: the first matching rule wins, so the per-page rules come before the more
     * generic ones. Anything unmatched falls to {@link #STRUCTURE}.
     */
    private static final List<Rule> RULES;

    static {
        List<Rule> rules = new ArrayList<>();
        // The two Annots rules with a /V or /AP suffix must stay ahead of the bare "at
        // /Pages/(\d+)/Annots" rule, and every page rule ahead of "at /Pages/(\d+)", which matches
        // them all. \b stops "/V" from also matching a longer name such as "/Vx".
        rules.add(rule("at /Pages/(\\d+)/Annots/\\d+/V\\b", "form_field_value",
            "A form field value on page %s was changed"));
        rules.add(rule("at /Pages/(\\d+)/Annots/\\d+/AP\\b", "field_appearance",
            "A signature or form field appearance on page %s was changed"));
        rules.add(rule("Annotations changed on page (\\d+)", "annotations_added",
            "Annotations or form fields on page %s were added, removed or changed"));
        rules.add(rule("at /Pages/(\\d+)/Annots", "annotations_changed",
            "Annotations or form fields on page %s were changed"));
        rules.add(rule("at /Pages/(\\d+)/Contents", "page_content",
            "The content of page %s was changed"));
        rules.add(rule("at /Pages/(\\d+)/Resources", "page_resources",
            "The resources (fonts, images, layers) of page %s were changed"));
        rules.add(rule("at /Pages/(\\d+)", "page_changed", "Page %s was changed"));
        rules.add(rule("Page count changed", "page_count", "Pages were added or removed"));
        rules.add(rule("Field removed|Non-signature field added|Field widget count changed"
                + "|at /AcroForm|AcroForm", "form_fields", "Form fields were added, removed or changed"));
        rules.add(rule("A previous signature was removed", "signature_removed",
                "A previous signature was removed"));
        rules.add(rule("DocMDP prohibits", "docmdp",
                "A signature was added although the certification signature forbids further changes"));
        rules.add(rule("FieldMDP prohibits", "fieldmdp",
                "A signature was added to a field locked by a previous signature"));
        rules.add(rule("Broken signature|Cannot verify signature", "broken_signature",
                "A signature does not match its signed content"));
        // ^ anchors only to the start of the whole message, since no MULTILINE flag is set. The
        // other alternatives match anywhere.
        rules.add(rule("StructTreeRoot|^Structure |[Ss]tructure tree|Parent tree|structure entry",
                "tagged_structure",
                "The accessibility structure (tags read by screen readers and text extraction) was changed"));
        // Comes after tagged_structure, so a message naming both /Catalog and StructTreeRoot is
        // classified as tagged_structure.
        rules.add(rule("at /Catalog", "catalog",
                "The document structure (layers, actions, outlines or similar) was changed"));
        rules.add(rule("at /Trailer", "trailer", "The document trailer was changed"));
        rules.add(rule("No signatures found", "no_signatures", "The document has no signatures"));
        rules.add(rule("Empty or oversized PDF", "size", "The file is empty or too large to verify"));
        // Unmodifiable copy, so the rule order cannot change after class initialisation.
        RULES = List.copyOf(rules);
    }

    private static final Reason STRUCTURE = new Reason(KEY_PREFIX + "structure", null,
            "The file structure does not match a correctly signed PDF (possible signature wrapping or corruption)");

    /** Builds one rule with its {@code pdf.integrity.*} key resolved from the short {@code key} part. */
    private static Rule rule(String regex, String key, String text) {
        return new Rule(Pattern.compile(regex), KEY_PREFIX + key, text);
    }

    /** The {@link Reason} for a technical failure message; the {@code %s} of page-scoped English
     *  text is filled from {@link Reason#page()} when the original text named one. */
    public static Reason reason(String technicalMessage) {
        // Null or blank input gets the fallback, with a null page.
        if (technicalMessage == null || technicalMessage.isBlank()) {
            return STRUCTURE;
        }
        for (Rule rule : RULES) {
            Matcher m = rule.pattern.matcher(technicalMessage);
            // find() accepts a match anywhere in the message, not only one spanning the whole
            // text.
            if (m.find()) {
                // Only the page rules have a capturing group, and it is always set when they
                // match. E.g. "... at /Pages/3/Contents" gives key pdf.integrity.page_content,
                // page "3" and text "The content of page 3 was changed".
                String page = m.groupCount() > 0 ? m.group(1) : null;
                // Texts of rules without a group contain no %s, so they are used unformatted.
                String text = page != null ? String.format(rule.text, page) : rule.text;
                return new Reason(rule.key, page, text);
            }
        }
        return STRUCTURE;
    }

    /** The reason keys in rule order, followed by the fallback key. */
    public static List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Rule rule : RULES) {
            keys.add(rule.key);
        }
        // The fallback key always comes last. Each call returns a new mutable list.
        keys.add(STRUCTURE.key());
        return keys;
    }

    /** The short English sentence for a technical failure message. */
    public static String explain(String technicalMessage) {
        return reason(technicalMessage).english();
    }
}
