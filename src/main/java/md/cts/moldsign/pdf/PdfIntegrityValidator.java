/*
 * Decides whether an incrementally updated PDF still matches what each of its signatures covered.
 * revisions walks the cross-reference chain back from the end of the file, pairing each section
 * with a startxref … %%EOF marker, and lists the end offset of every revision; each revision is
 * then read as a prefix of the same byte array. Signatures are verified in the final revision, and
 * each ByteRange must cover the whole prefix it ends at. compareRevisions then diffs revisions
 * from the first signed one onward, accepting only a narrow set of changes such as new signatures,
 * their fields and widgets, DSS data and read-only flags. A Report records where the intact part
 * of the file ends.
 */
package md.cts.moldsign.pdf;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.io.source.IRandomAccessSource;
import com.itextpdf.io.source.RandomAccessSourceFactory;
import com.itextpdf.io.source.WindowRandomAccessSource;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfIndirectReference;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.ReaderProperties;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;
import com.itextpdf.signatures.SignatureUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdfIntegrityValidator {
    /**
     * MAX_BYTES caps the input at 128 MiB before any parsing; MAX_REVISIONS caps how many
     * revisions the backward walk in revisions may collect.
     */
    private static final int MAX_BYTES = 128 * 1024 * 1024, MAX_REVISIONS = 128;
    /**
     * Matches startxref, an offset and %%EOF separated by whitespace, capturing the offset; it
     * runs over ISO-8859-1 text, so match positions equal byte offsets.
     */
    private static final Pattern END = Pattern.compile("startxref\\s+([0-9]+)\\s+%%EOF");
    /**
     * Catalog key under which the document security store is looked up and checked by dss.
     */
    private static final PdfName DSS = new PdfName("DSS");
    private PdfIntegrityValidator() {}

    /**
     * Passes only when isIntact would be true: the first failed signature, in signature order, is
     * thrown first, then the recorded modification. Any exception thrown by analyze also
     * propagates.
     */
    public static void validate(byte[] bytes) throws IOException {
        IOException x = analyze(bytes).firstFailure();
        if (x != null) throw x;
    }

    public static Report analyze(byte[] bytes) throws IOException {
        // Null, empty and oversized input are rejected before any reader is created.
        require(bytes != null && bytes.length > 0 && bytes.length <= MAX_BYTES, "Empty or oversized PDF");
        // Structures owns the cached documents that both revisions and compareRevisions read, and
        // closes them here even when analysis fails.
        try (Structures structures = new Structures(bytes)) {
            List<Integer> revisions;
        // RuntimeExceptions from malformed structures are wrapped, so callers only ever see
        // IOException.
        try { revisions = revisions(bytes, structures); }
            catch (RuntimeException e) { throw new IOException("Malformed PDF revision", e); }
            try {
        // The backward walk starts at bytes.length and the list is returned in ascending order, so
        // its last element is always the full file length.
        int last = revisions.get(revisions.size() - 1);
        Report r = new Report(last);
        // Signatures are verified before the diff, because the second pass of compareRevisions
        // reads the verified signature ends from the report.
        verifySignatures(bytes, last, r);
        compareRevisions(bytes, revisions, r, structures);
        // A file without signatures never yields a Report: a modification found on the way is
        // preferred as the cause, otherwise the generic message is used.
        if (r.names.isEmpty()) throw r.modification != null ? r.modification : new IOException("No signatures found");
        return r; }
            catch (RuntimeException e) { throw new IOException("Malformed PDF revision", e); }
        }
    }

    /** Full signature verification followed by the exact incremental-revision diff. */
    public static final class Report {
        /**
         * Total length of the file, which is also the end of the last revision.
         */
        private final int documentLength;
        /**
         * Signature names in the order SignatureUtil reports them for the final revision,
         * including those that later failed.
         */
        private final List<String> names = new ArrayList<>();
        /**
         * End offset of each signature's ByteRange. It is stored only after the range checks pass,
         * so a signature that later fails cryptographic verification still has an entry here.
         */
        private final Map<String, Integer> lengths = new LinkedHashMap<>();
        /**
         * Per-signature failure; a name present here counts as neither intact nor signed after
         * modification.
         */
        private final Map<String, IOException> failures = new LinkedHashMap<>();
        /**
         * intactLength starts at the file length and is only ever lowered by modified;
         * modification keeps the first exception passed to modified.
         */
        private int intactLength; private IOException modification;

        private Report(int documentLength) { this.documentLength = documentLength; intactLength = documentLength; }
        public List<String> signatureNames() { return Collections.unmodifiableList(names); }
        public IOException signatureFailure(String name) { return failures.get(name); }
        public IOException modification() { return modification; }
        /**
         * True when the signature verified and its range ends at or before intactLength. Example:
         * with intactLength 5000, a range ending at 5000 is intact and one ending at 7000 is not.
         */
        public boolean intact(String name) {
            Integer end = lengths.get(name); return names.contains(name) && !failures.containsKey(name)
                    && end != null && end <= intactLength;
        }
        /**
         * A verified signature whose range reaches past intactLength, i.e. one made on top of a
         * revision that failed the diff.
         */
        public boolean signedAfterModification(String name) {
            return names.contains(name) && !failures.containsKey(name) && !intact(name);
        }
        /**
         * Chooses from every recorded end, verified or not, the largest one not past intactLength;
         * because the comparison is strict, a tie keeps the name inserted first. Returns null when
         * nothing was modified.
         */
        public String lastSignatureBeforeModification() {
            if (modification == null) return null;
            String best = null; int bestEnd = -1;
            for (Map.Entry<String, Integer> e : lengths.entrySet())
                if (e.getValue() <= intactLength && e.getValue() > bestEnd) { best = e.getKey(); bestEnd = e.getValue(); }
            return best;
        }
        public int intactLength() { return intactLength; }
        /**
         * True only when no signature failed and no revision step was rejected.
         */
        public boolean isIntact() { return failures.isEmpty() && modification == null; }
        /**
         * Signature failures come first, in signature order, and the modification is returned only
         * when every signature verified.
         */
        public IOException firstFailure() {
            for (String name : names) if (failures.containsKey(name)) return failures.get(name);
            return modification;
        }
        /**
         * Ends of the signatures that have no recorded failure; duplicates are possible, and the
         * caller removes them.
         */
        private List<Integer> verifiedLengths() {
            List<Integer> lengths = new ArrayList<>();
            for (Map.Entry<String, Integer> e : this.lengths.entrySet())
                if (!failures.containsKey(e.getKey())) lengths.add(e.getValue());
            return lengths;
        }
        /**
         * The first exception stays the reported cause while intactLength takes the minimum.
         * Example: with intactLength 9000, modified(x, 4000) gives 4000, and a later modified(y,
         * 6000) leaves 4000 with x still the cause.
         */
        private void modified(IOException x, int before) {
            if (modification == null) modification = x; intactLength = Math.min(intactLength, before);
        }
        @Override public String toString() {
            return "Report{length=" + documentLength + ", intactLength=" + intactLength
                    + ", failures=" + failures.keySet() + ", modification="
                    + (modification == null ? null : modification.getMessage()) + "}";
        }
    }

    /**
     * Each signature is checked on its own; any IOException or RuntimeException is recorded under
     * its name and the loop moves on, so one broken signature does not hide the others.
     */
    private static void verifySignatures(byte[] bytes, int last, Report report) throws IOException {
        try (PdfDocument document = open(bytes, last)) {
            SignatureUtil util = new SignatureUtil(document);
            for (String name : util.getSignatureNames()) {
                report.names.add(name);
                try {
                // The end of the covered bytes is the offset plus the length of the last pair.
                // Example: [0 840 960 1200] ends at 960 + 1200 = 2160, which must lie in (0,
                // last].
                PdfArray range = util.getSignatureDictionary(name).getAsArray(PdfName.ByteRange);
                require(range != null && range.size() >= 2 && range.size() % 2 == 0, "Malformed signature ByteRange: " + name);
                long end = range.getAsNumber(range.size() - 2).longValue() + range.getAsNumber(range.size() - 1).longValue();
                require(end > 0 && end <= last, "Malformed signature ByteRange: " + name);
                // Reopening the file cut at that end and asking whether the signature covers the
                // whole document ties the signature to exactly that prefix; a range that stops
                // short of it is rejected.
                try (PdfDocument rangeDocument = open(bytes, (int) end)) {
                    require(new SignatureUtil(rangeDocument).signatureCoversWholeDocument(name),
                            "Non-canonical signature ByteRange: " + name);
                }
                // Recorded before cryptographic verification, so even a broken signature has a
                // known end.
                report.lengths.put(name, (int) end);
                boolean valid;
                // Security exceptions become a BrokenSignatureException carrying the name; an
                // integrity check that simply returns false becomes one too. IOExceptions are
                // stored as they are, and runtime exceptions are wrapped first.
                try { valid = util.readSignatureData(name).verifySignatureIntegrityAndAuthenticity(); }
                catch (GeneralSecurityException e) { throw new BrokenSignatureException("Cannot verify signature: " + name, name, e); }
                if (!valid) throw new BrokenSignatureException("Broken signature: " + name, name, null);
                } catch (IOException e) { report.failures.put(name, e); }
                catch (RuntimeException e) { report.failures.put(name, new IOException("Malformed PDF revision", e)); }
            }
        }
    }

    /**
     * Keeps an IOException as it is and wraps anything else with the common malformed-revision
     * message.
     */
    private static IOException failure(Exception e) {
        return e instanceof IOException x ? x : new IOException("Malformed PDF revision", e);
    }

    /**
     * Two passes. The first compares each revision with the retained previous signed revision and
     * stops at the first failure. The second compares earlier signed revisions directly with the
     * intact frontier, so their cumulative difference must also pass.
     */
    private static void compareRevisions(byte[] bytes, List<Integer> revisions, Report report, Structures structures) throws IOException {
        // before holds the most recent retained revision and beforeEnd its end; retained documents
        // are closed in the finally blocks.
        boolean signed = false; int beforeEnd = -1; PdfDocument before = null;
        try {
            for (int i = 0; i < revisions.size(); i++) {
                // after is opened fresh for each revision; retain decides whether it becomes the
                // next before.
                int end = revisions.get(i); PdfDocument after = null; boolean retain = false;
                try {
                    // A signature field that carries a value must also be one of the signatures
                    // SignatureUtil reports for this revision.
                    after = open(bytes, end); List<String> names = new SignatureUtil(after).getSignatureNames();
                    for (Map.Entry<String, PdfFormField> field : fields(after).entrySet())
                        if (PdfName.Sig.equals(field.getValue().getFormType()) && field.getValue().getValue() != null
                                && !field.getValue().getValue().isNull())
                            require(names.contains(field.getKey()), "Malformed signature field: " + field.getKey());
                    // Nothing is compared until a signed revision has been retained, so unsigned
                    // revisions before the first signature are never diffed against each other.
                    if (before != null) compareRevision(before, after, beforeEnd, end, structures);
                    // signed is sticky: once one revision has a signature, every later revision is
                    // retained and compared with its predecessor.
                    signed |= !names.isEmpty(); retain = signed;
                } catch (IOException | RuntimeException e) {
                    IOException x = failure(e);
                    // A failure at revision i marks the end of revision i-1 as the last intact
                    // byte, or 0 when the first revision itself cannot be read. The walk then
                    // stops.
                    report.modified(x, i == 0 ? 0 : revisions.get(i - 1)); break;
                } finally {
                    if (before != null) before.close();
                    before = retain ? after : null;
                    if (!retain && after != null) after.close();
                }
                if (retain) beforeEnd = end;
            }
        } finally { if (before != null) before.close(); }

        // Example: revisions [1000, 2000, 3000] with verified signatures ending at 1000 and 2000
        // and nothing modified. The frontier is 3000, 2000 is excluded, and revision 1000 is
        // compared directly with 3000. If that fails, intactLength drops to 1000 and the next
        // round finds no earlier signature and returns.
        while (true) {
            int frontier = report.intactLength;
            int index = revisions.indexOf(frontier);
            // The revision just before the frontier is skipped, because the first pass already
            // compared that pair; when the frontier is not a revision end, the index is -1 and
            // nothing is excluded.
            int frontierPredecessor = index > 0 ? revisions.get(index - 1) : -1;
            List<Integer> signedEnds = report.verifiedLengths().stream()
                    .filter(length -> length < frontier)
                    .filter(length -> length != frontierPredecessor)
                    .distinct().sorted().toList();
            // Nothing is left to check once no verified signature ends before the frontier.
            if (signedEnds.isEmpty()) return;
            Integer failedAt = null;
            try (PdfDocument expected = open(bytes, frontier)) {
                for (int signedEnd : signedEnds) {
                    try (PdfDocument actual = open(bytes, signedEnd)) {
                        // Here added holds every signature that appeared after the earlier
                        // signature, so the rules apply to the whole span at once.
                        compareRevision(actual, expected, signedEnd, frontier, structures);
                    } catch (IOException | RuntimeException e) {
                        // The intact frontier moves down to the failing signature's end and the
                        // loop runs again; it ends because each failure strictly lowers the
                        // frontier.
                        report.modified(failure(e), signedEnd); failedAt = signedEnd; break;
                    }
                }
            }
            if (failedAt == null) return;
        }
    }

    /**
     * Caches one plain document per revision end. The same instance is returned for repeated ends,
     * so callers must leave closing to close().
     */
    private static final class Structures implements AutoCloseable {
        private final byte[] bytes; private final Map<Integer, PdfDocument> documents = new HashMap<>();
        Structures(byte[] bytes) { this.bytes = bytes; }
        PdfDocument get(int end) throws IOException {
            PdfDocument document = documents.get(end);
            if (document == null) { document = structure(bytes, end); documents.put(end, document); }
            return document;
        }
        /**
         * Runtime exceptions while closing are swallowed so that every cached document still gets
         * a close attempt.
         */
        @Override public void close() { for (PdfDocument document : documents.values()) try { document.close(); } catch (RuntimeException ignored) {} }
    }

    /**
     * Builds the document through PdfReading.open from a supplier of fresh readers over the first
     * length bytes; the length must lie within the array.
     */
    private static PdfDocument open(byte[] bytes, int length) throws IOException {
        require(length > 0 && length <= bytes.length, "Invalid revision length");
        return PdfReading.open(() -> reader(bytes, length));
    }

    /**
     * Plain document over the same window, used for cross-reference offsets, trailers and object
     * counts.
     */
    private static PdfDocument structure(byte[] bytes, int length) throws IOException {
        require(length > 0 && length <= bytes.length, "Invalid revision length");
        return new PdfDocument(reader(bytes, length));
    }

    /**
     * The window cuts the source at length, so the parser sees the file as if it ended there, i.e.
     * as that revision.
     */
    private static PdfReader reader(byte[] bytes, int length) throws IOException {
        return new PdfReader(new WindowRandomAccessSource(
                new RandomAccessSourceFactory().createSource(bytes), 0, length), new ReaderProperties());
    }

    /**
     * Walks from the end of the file back through the Prev chain and returns the end offset of
     * every revision in ascending order. Each revision's startxref must match the Prev of the
     * revision after it, must close with a marker of its own and may be followed only by
     * whitespace.
     */
    private static List<Integer> revisions(byte[] bytes, Structures structures) throws IOException {
        // Position of one startxref … %%EOF match and the offset it names.
        record Boundary(int start, int end, long xref) {}
        List<Boundary> boundaries = new ArrayList<>();
        Matcher matcher = END.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        while (matcher.find()) {
            try {
                // The group holds only digits, so parsing fails only when the offset overflows a
                // long.
                boundaries.add(new Boundary(matcher.start(), matcher.end(), Long.parseLong(matcher.group(1))));
            } catch (NumberFormatException e) { throw new IOException("Invalid cross-reference offset", e); }
        }
        List<Integer> revisions = new ArrayList<>();
        // previous stays -1 until a later revision has supplied a Prev value to check against.
        int end = bytes.length; long previous = -1;
        while (true) {
            require(revisions.size() < MAX_REVISIONS, "Too many PDF revisions");
            require(end > 0 && end <= bytes.length, "Invalid revision length");
            PdfDocument document = structures.get(end);
            long xref = document.getReader().getLastXref();
            // A reader that had to rebuild the cross-reference has not followed the real offsets,
            // so such a file is rejected.
            require(!document.getReader().hasRebuiltXref(), "Rebuilt PDF cross-reference table");
            require(previous < 0 || previous == xref, "Inconsistent revision chain");
            Boundary boundary = null;
            // Takes the last matching marker, in file order, that starts before the current end.
            for (Boundary candidate : boundaries) if (candidate.start() < end && candidate.xref() == xref) boundary = candidate;
            require(boundary != null && boundary.end() <= end, "Missing revision boundary");
            // Only PDF whitespace may sit between the marker and the end of the revision; any
            // other byte is unsigned data after %%EOF.
            for (int i = boundary.end(); i < end; i++)
                require(white(bytes[i]), "Unsigned data after PDF EOF");
            revisions.add(end);
            // A trailer without Prev belongs to the first revision and ends the walk.
            PdfNumber prev = document.getTrailer().getAsNumber(PdfName.Prev);
            if (prev == null) break;
            previous = prev.longValue();
            if (previous <= xref) {
                // A Prev equal to its own section would loop forever, so it counts as cyclic.
                require(previous >= 0 && previous < xref, "Cyclic revision chain");
                List<Long> localOffsets = new ArrayList<>();
                // A Prev target with no marker of its own is a further cross-reference section of
                // the same update. Its Prev is followed, up to 16 sections and with offsets
                // strictly decreasing, until a target that has a marker is reached.
                while (true) {
                    long localOffset = previous;
                    if (boundaries.stream().anyMatch(candidate -> candidate.start() < xref && candidate.xref() == localOffset)) break;
                    require(localOffsets.size() < 16, "Too many cross-reference sections in one revision");
                    localOffsets.add(previous);
                    Long localPrevious = innerPrevious(bytes, end, previous);
                    require(localPrevious != null && localPrevious >= 0 && localPrevious < previous,
                            "Inconsistent revision chain");
                    previous = localPrevious;
                }
                // Exactly one marker before the current section may name the earlier revision's
                // start; zero or several make the boundary ambiguous.
                Boundary localBoundary = null; int localBoundaries = 0;
                for (Boundary candidate : boundaries)
                    if (candidate.start() < xref && candidate.xref() == previous) { localBoundary = candidate; localBoundaries++; }
                require(localBoundaries == 1, "Ambiguous previous revision boundary");
                // Every inner section must start at or after that marker's end, i.e. inside the
                // newer update.
                for (long localOffset : localOffsets)
                    require(localOffset >= localBoundary.end(), "Cross-reference section outside its revision");
                // The earlier revision ends at its marker plus any trailing whitespace, never past
                // xref. Example: a marker ending at 4100 followed by CR LF gives an end of 4102.
                end = localBoundary.end();
                while (end < xref && white(bytes[end])) end++;
                continue;
            }
            // A Prev pointing forward is accepted only for a linearized file: it must lie inside
            // the current prefix and lead to a section without its own Prev. That revision then
            // ends the walk.
            require(linearized(bytes) && previous < end && !sectionHasPrevious(bytes, (int) previous, end),
                    "Cyclic revision chain");
            break;
        }
        // Collected newest first, returned oldest first.
        Collections.reverse(revisions);
        return revisions;
    }

    /**
     * Looks only at the first 1024 bytes: the header line, optional comment lines, then a first
     * object whose dictionary begins with /Linearized.
     */
    private static boolean linearized(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 1024), StandardCharsets.ISO_8859_1);
        return Pattern.compile("^%PDF-\\d\\.\\d[^\\n\\r]*[\\r\\n]+(?:%[^\\r\\n]*[\\r\\n]+)*\\s*\\d+\\s+\\d+\\s+obj\\s*<<\\s*/Linearized\\b")
                .matcher(head).find();
    }

    /**
     * Text scan of at most 16 MiB starting at offset. A classic table is searched from trailer up
     * to startxref, a cross-reference stream from its object header up to the stream keyword, and
     * the result is whether a /Prev token appears.
     */
    private static boolean sectionHasPrevious(byte[] bytes, int offset, int end) throws IOException {
        require(offset >= 0 && offset < end, "Invalid cross-reference offset");
        String value = new String(bytes, offset, Math.min(end - offset, 16 * 1024 * 1024), StandardCharsets.ISO_8859_1);
        String dictionary;
        if (value.startsWith("xref")) {
            int trailer = value.indexOf("trailer");
            require(trailer >= 0, "Malformed cross-reference section");
            int terminator = value.indexOf("startxref", trailer);
            dictionary = value.substring(trailer, terminator < 0 ? value.length() : terminator);
        } else {
            require(Pattern.compile("^\\d+\\s+\\d+\\s+obj\\b").matcher(value).find(),
                    "Malformed cross-reference section");
            int stream = value.indexOf("stream");
            require(stream >= 0, "Malformed cross-reference section");
            dictionary = value.substring(0, stream);
        }
        return Pattern.compile("/Prev\\b").matcher(dictionary).find();
    }

    /**
     * Reads the trailer of an inner section by appending a synthetic startxref pointing at it.
     * Example: offset 3500 appends newline, startxref, 3500 and %%EOF after the first end bytes.
     * The reader must report 3500 back without rebuilding; the section's Prev, or null, is
     * returned.
     */
    private static Long innerPrevious(byte[] bytes, int end, long offset) throws IOException {
        byte[] trailer = ("\nstartxref\n" + offset + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
        try (PdfDocument document = new PdfDocument(new PdfReader(
                new SuffixedSource(bytes, end, trailer), new ReaderProperties()))) {
            require(document.getReader().getLastXref() == offset && !document.getReader().hasRebuiltXref(),
                    "Malformed inner cross-reference section");
            PdfNumber previous = document.getTrailer().getAsNumber(PdfName.Prev);
            return previous == null ? null : previous.longValue();
        }
    }

    /**
     * Virtual file made of the first prefix bytes of the array followed by suffix, without copying
     * either.
     */
    private record SuffixedSource(byte[] bytes, int prefix, byte[] suffix) implements IRandomAccessSource {
        public int get(long position) {
            // Out-of-range reads return -1; masking with 0xFF returns the byte unsigned.
            if (position < 0 || position >= length()) return -1;
            return (position < prefix ? bytes[(int) position] : suffix[(int) (position - prefix)]) & 0xFF;
        }
        /**
         * Copies byte by byte until length bytes are copied or the virtual end is reached and
         * returns the count, or -1 when the start is out of range.
         */
        public int get(long position, byte[] target, int offset, int length) {
            if (position < 0 || position >= length()) return -1;
            int read = 0;
            while (read < length && position + read < length()) {
                long p = position + read;
                target[offset + read++] = p < prefix ? bytes[(int) p] : suffix[(int) (p - prefix)];
            }
            return read;
        }
        /**
         * Summed as long so a large prefix cannot overflow.
         */
        public long length() { return (long) prefix + suffix.length; }
        public void close() {}
    }

    /**
     * getAcroForm is called with false so no form is created; a document without one yields an
     * empty map.
     */
    private static Map<String, PdfFormField> fields(PdfDocument document) {
        PdfAcroForm form = PdfAcroForm.getAcroForm(document, false);
        return form == null ? Collections.emptyMap() : form.getAllFormFields();
    }

    /**
     * Rules for one step from before to after. Signatures may only be added; each added signature
     * must be allowed by earlier DocMDP and FieldMDP locks; pages, annotations, fields, trailer,
     * catalog and structure tree must match apart from the allowances in the helpers; Extensions
     * and DSS are checked for shape.
     */
    private static void compareRevision(PdfDocument before, PdfDocument after, int beforeEnd, int afterEnd, Structures structures) throws IOException {
        List<String> oldNames = new SignatureUtil(before).getSignatureNames();
        List<String> newNames = new SignatureUtil(after).getSignatureNames();
        require(newNames.containsAll(oldNames), "A previous signature was removed");
        Set<String> added = new HashSet<>(newNames); added.removeAll(oldNames);
        for (String name : added) permissions(before, after, name);
        // One Comparer is shared by pages, annotations, form and catalog, so indirect pairs
        // already compared are skipped and its 100,000-node budget covers all of them.
        Comparer comparer = new Comparer();
        require(before.getNumberOfPages() == after.getNumberOfPages(), "Page count changed");
        for (int i = 1; i <= before.getNumberOfPages(); i++) {
            PdfDictionary oldPage = before.getPage(i).getPdfObject();
            PdfDictionary newPage = after.getPage(i).getPdfObject();
            comparer.compare(pageSnapshot(oldPage), pageSnapshot(newPage), "/Pages/" + i, 0);
            annotations(before, after, oldPage.getAsArray(PdfName.Annots), newPage.getAsArray(PdfName.Annots), added, comparer, i);
        }
        forms(before, after, added, comparer);
        // Trailers and header versions come from the cached plain documents for the two ends, not
        // from before and after.
        PdfDocument oldStructures = structures.get(beforeEnd);
        PdfDocument newStructures = structures.get(afterEnd);
        // Bookkeeping keys of the cross-reference and trailer may change; every other trailer
        // entry must match. A separate Comparer keeps these pairs out of the shared set.
        new Comparer().compare(without(oldStructures.getTrailer(), "Root", "Size", "Prev", "XRefStm", "ID", "Info", "Type", "W", "Index", "Length", "Filter", "DecodeParms"),
                without(newStructures.getTrailer(), "Root", "Size", "Prev", "XRefStm", "ID", "Info", "Type", "W", "Index", "Length", "Filter", "DecodeParms"),
                "/Trailer", 0);
        // The effective version is the catalog's Version, or the header version when that is
        // absent, so both sides must agree on it. without returns copies, so these puts do not
        // touch the documents.
        PdfName oldHeaderVersion = oldStructures.getPdfVersion().toPdfName();
        PdfName newHeaderVersion = newStructures.getPdfVersion().toPdfName();
        PdfDictionary oldCatalog = before.getCatalog().getPdfObject(), newCatalog = after.getCatalog().getPdfObject();
        // Pages, AcroForm, StructTreeRoot, Extensions and DSS are checked by their own steps
        // below; Metadata is not compared.
        oldCatalog = without(oldCatalog, "Pages", "AcroForm", "DSS", "Metadata", "Extensions", "StructTreeRoot");
        newCatalog = without(newCatalog, "Pages", "AcroForm", "DSS", "Metadata", "Extensions", "StructTreeRoot");
        oldCatalog.put(PdfName.Version, oldCatalog.get(PdfName.Version) == null ? oldHeaderVersion : oldCatalog.get(PdfName.Version));
        newCatalog.put(PdfName.Version, newCatalog.get(PdfName.Version) == null ? newHeaderVersion : newCatalog.get(PdfName.Version));
        comparer.compare(oldCatalog, newCatalog, "/Catalog", 0);
        // Objects numbered at or above the earlier revision's object count count as new to the
        // structure tree check.
        new StructureTree(structures.get(beforeEnd).getNumberOfPdfObjects(), after, added, comparer)
                .compare(before.getCatalog().getPdfObject().get(PdfName.StructTreeRoot, false),
                        after.getCatalog().getPdfObject().get(PdfName.StructTreeRoot, false));
        extensions(after.getCatalog().getPdfObject().getAsDictionary(PdfName.Extensions));
        PdfObject dss = after.getCatalog().getPdfObject().get(DSS);
        // Only the newer DSS is checked, and only for its shape.
        require(dss == null || dss instanceof PdfDictionary, "Malformed DSS dictionary");
        dss((PdfDictionary) dss);
    }

    /**
     * Page dictionary as it applies to the page: Parent and Annots are dropped, and the
     * inheritable Resources, MediaBox, CropBox and Rotate are copied from the nearest ancestor
     * that sets them. A change made through the page tree still shows up.
     */
    private static PdfDictionary pageSnapshot(PdfDictionary page) throws IOException {
        PdfDictionary copy = without(page, "Parent", "Annots");
        for (PdfName key : new PdfName[]{PdfName.Resources, PdfName.MediaBox, PdfName.CropBox, PdfName.Rotate}) {
            PdfDictionary value = page; Set<PdfDictionary> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
            while (value != null && value.get(key) == null) {
                // The identity set detects a revisited node, and the 100-node cap bounds the walk.
                require(nodes.size() < 100 && nodes.add(value), "Cyclic page inheritance");
                value = value.getAsDictionary(PdfName.Parent);
            }
            // The unresolved value is copied so that Comparer can still match indirect references.
            if (value != null) copy.put(key, value.get(key, false));
        }
        // A page whose MediaBox is set neither on itself nor on an ancestor is rejected.
        require(copy.get(PdfName.MediaBox) != null, "Missing page MediaBox");
        return copy;
    }

    /**
     * Shallow copy that skips the given keys, matched by name value. Values stay unresolved, and a
     * null dictionary yields an empty one, so callers can put into the result freely.
     */
    private static PdfDictionary without(PdfDictionary dictionary, String... names) {
        Set<String> skipped = new HashSet<>(Arrays.asList(names)); PdfDictionary copy = new PdfDictionary();
        if (dictionary != null) for (PdfName key : dictionary.keySet()) if (!skipped.contains(key.getValue())) copy.put(key, dictionary.get(key, false));
        return copy;
    }

    /**
     * Identity of an indirect object as "object:generation", e.g. "12:0"; null for a direct object
     * with no indirect reference.
     */
    private static String ref(PdfObject object) {
        PdfIndirectReference r = object instanceof PdfIndirectReference x ? x
                : object == null ? null : object.getIndirectReference();
        return r == null ? null : r.getObjNumber() + ":" + r.getGenNumber();
    }
    /**
     * Follows a single indirect reference; any other object is returned as it is.
     */
    private static PdfObject resolve(PdfObject object) {
        return object instanceof PdfIndirectReference r ? r.getRefersTo() : object;
    }

    /**
     * Name of the field whose widget is the same indirect object as the annotation; every field
     * and widget is scanned on each call.
     */
    private static String widget(PdfDocument document, PdfObject annotation) {
        String target = ref(annotation);
        if (target == null) return null;
        for (Map.Entry<String, PdfFormField> field : fields(document).entrySet())
            for (PdfWidgetAnnotation widget : field.getValue().getWidgets())
                if (target.equals(ref(widget.getPdfObject()))) return field.getKey();
        return null;
    }

    /**
     * Elements are kept unresolved so their references can be compared; a null array gives an
     * empty list.
     */
    private static List<PdfObject> items(PdfArray array) {
        List<PdfObject> result = new ArrayList<>(); if (array == null) return result;
        for (int i = 0; i < array.size(); i++) result.add(array.get(i, false)); return result;
    }

    /**
     * The newer Annots array, minus widgets of newly added signature fields that were not already
     * listed, must pair up one to one and in order with the old array.
     */
    private static void annotations(PdfDocument before, PdfDocument after, PdfArray beforeArray, PdfArray afterArray, Set<String> added, Comparer comparer, int page) throws IOException {
        List<PdfObject> old = items(beforeArray), remaining = new ArrayList<>();
        for (PdfObject annotation : items(afterArray)) {
            String name = widget(after, annotation);
            boolean oldWidget = old.stream().anyMatch(x -> ref(x) != null && ref(x).equals(ref(annotation)));
            if (name == null || !added.contains(name) || oldWidget) remaining.add(annotation);
        }
        require(old.size() == remaining.size(), "Annotations changed on page " + page);
        for (int i = 0; i < old.size(); i++) {
            String oldName = widget(before, old.get(i));
            String newName = widget(after, remaining.get(i));
            PdfDictionary oldValue = (PdfDictionary) resolve(old.get(i));
            PdfDictionary newValue = (PdfDictionary) resolve(remaining.get(i));
            // signed: the same field, now newly signed, had no value before, so V, AP, AS and F
            // may change. prior: the field was already signed and a signature is being added, so
            // only Ff may change, and only by setting the read-only bit.
            boolean signed = oldName != null && oldName.equals(newName) && added.contains(newName)
                    && fields(before).get(oldName).getValue() == null;
            boolean prior = oldName != null && oldName.equals(newName) && !added.isEmpty()
                    && signedSignatureField(before, oldName);
            String path = "/Pages/" + page + "/Annots/" + i;
            if (prior) readOnlyFlagOnly(oldValue, newValue, path);
            comparer.compare(
                    prior ? without(oldValue, "P", "Parent", "Ff") : without(oldValue, signed
                            ? new String[]{"P", "Parent", "V", "AP", "AS", "F"} : new String[]{"P", "Parent"}),
                    prior ? without(newValue, "P", "Parent", "Ff") : without(newValue, signed
                            ? new String[]{"P", "Parent", "V", "AP", "AS", "F"} : new String[]{"P", "Parent"}), path, 0);
        }
    }

    /**
     * Compares the AcroForm dictionary, SigFlags, every old field and its widgets, and rejects new
     * fields that are not added signatures.
     */
    private static void forms(PdfDocument before, PdfDocument after, Set<String> added, Comparer comparer) throws IOException {
        PdfDictionary oldForm = before.getCatalog().getPdfObject().getAsDictionary(PdfName.AcroForm);
        PdfDictionary newForm = after.getCatalog().getPdfObject().getAsDictionary(PdfName.AcroForm);
        // additionalSignatures holds when a signature is added and every existing field is a
        // signature field whose widgets all have a zero-width or zero-height Rect or an N
        // appearance; a form with no fields qualifies. Only then may DR and DA be touched.
        boolean additionalSignatures = !added.isEmpty() && fields(before).values().stream()
                .allMatch(field -> PdfName.Sig.equals(field.getFormType()) && field.getWidgets().stream()
                        .allMatch(widget -> {
                            PdfArray rectangle = widget.getPdfObject().getAsArray(PdfName.Rect);
                            return (rectangle != null && rectangle.size() == 4
                                    && (rectangle.getAsNumber(0).doubleValue() == rectangle.getAsNumber(2).doubleValue()
                                    || rectangle.getAsNumber(1).doubleValue() == rectangle.getAsNumber(3).doubleValue()))
                                    || widget.getPdfObject().getAsDictionary(PdfName.AP) != null
                                    && widget.getPdfObject().getAsDictionary(PdfName.AP).get(PdfName.N) != null;
                        }));
        comparer.compare(without(oldForm, additionalSignatures
                        ? new String[]{"Fields", "SigFlags", "DR", "DA"} : new String[]{"Fields", "SigFlags"}),
                without(newForm, additionalSignatures
                        ? new String[]{"Fields", "SigFlags", "DR", "DA"} : new String[]{"Fields", "SigFlags"}), "/AcroForm", 0);
        // Under that allowance DA must still match when it was set, and DR may only gain entries.
        if (additionalSignatures && oldForm != null) {
            if (oldForm.get(PdfName.DA) != null)
                comparer.compare(oldForm.get(PdfName.DA, false),
                        newForm == null ? null : newForm.get(PdfName.DA, false), "/AcroForm/DA", 0);
            resourceAdditions(oldForm.getAsDictionary(PdfName.DR),
                    newForm == null ? null : newForm.getAsDictionary(PdfName.DR), comparer);
        }
        // A missing SigFlags counts as 0.
        int oldFlags = oldForm == null || oldForm.getAsNumber(PdfName.SigFlags) == null ? 0 : oldForm.getAsNumber(PdfName.SigFlags).intValue();
        int newFlags = newForm == null || newForm.getAsNumber(PdfName.SigFlags) == null ? 0 : newForm.getAsNumber(PdfName.SigFlags).intValue();
        // Unchanged flags always pass; when a signature is added, bits 1 and 2 may only be
        // switched on. Example: 0 to 3 or 1 to 3 passes, 3 to 1 fails, and 4 to 7 passes because
        // the higher bits stay equal.
        require(oldFlags == newFlags || (!added.isEmpty() && (oldFlags & newFlags) == oldFlags && (newFlags & ~3) == (oldFlags & ~3)), "Signature flags changed");
        Map<String, PdfFormField> oldFields = fields(before), newFields = fields(after);
        for (Map.Entry<String, PdfFormField> oldEntry : oldFields.entrySet()) {
            String name = oldEntry.getKey();
            PdfFormField oldField = oldEntry.getValue();
            PdfFormField newField = newFields.get(name);
            require(newField != null, "Field removed: " + name);
            // Same signed and prior rules as for annotations, applied to the field dictionaries
            // and then to each widget.
            boolean signed = added.contains(name) && PdfName.Sig.equals(oldField.getFormType()) && oldField.getValue() == null;
            boolean prior = !added.isEmpty() && signedSignatureField(before, name);
            if (prior) readOnlyFlagOnly(oldField.getPdfObject(), newField.getPdfObject(), "/Fields/" + name);
            comparer.compare(prior ? without(oldField.getPdfObject(), "Parent", "Kids", "P", "Ff")
                            : without(oldField.getPdfObject(), signed ? new String[]{"Parent", "Kids", "P", "V", "AP", "AS", "F"}
                            : new String[]{"Parent", "Kids", "P"}),
                    prior ? without(newField.getPdfObject(), "Parent", "Kids", "P", "Ff")
                            : without(newField.getPdfObject(), signed ? new String[]{"Parent", "Kids", "P", "V", "AP", "AS", "F"}
                            : new String[]{"Parent", "Kids", "P"}), "/Fields/" + name, 0);
            List<PdfWidgetAnnotation> oldWidgets = oldField.getWidgets(), newWidgets = newField.getWidgets();
            // Widgets are paired by position, so their count must stay the same.
            require(oldWidgets.size() == newWidgets.size(), "Field widget count changed: " + name);
            for (int i = 0; i < oldWidgets.size(); i++) {
                String path = "/FieldWidgets/" + name + "/" + i;
                if (prior) readOnlyFlagOnly(oldWidgets.get(i).getPdfObject(),
                        newWidgets.get(i).getPdfObject(), path);
                comparer.compare(prior ? without(oldWidgets.get(i).getPdfObject(), "Parent", "Kids", "P", "Ff")
                                : without(oldWidgets.get(i).getPdfObject(), signed ? new String[]{"Parent", "Kids", "P", "V", "AP", "AS", "F"}
                                : new String[]{"Parent", "Kids", "P"}),
                        prior ? without(newWidgets.get(i).getPdfObject(), "Parent", "Kids", "P", "Ff")
                                : without(newWidgets.get(i).getPdfObject(), signed ? new String[]{"Parent", "Kids", "P", "V", "AP", "AS", "F"}
                                : new String[]{"Parent", "Kids", "P"}), path, 0);
            }
        }
        // A field may only appear under a name among the newly added signatures.
        for (String name : newFields.keySet()) if (!oldFields.containsKey(name)) require(added.contains(name), "Non-signature field added: " + name);
    }

    /**
     * For each resource type, old entries must still exist and match while new names may be added;
     * a type that is not a dictionary on both sides is compared as a whole. No old DR means there
     * is nothing to check.
     */
    private static void resourceAdditions(PdfDictionary old, PdfDictionary now, Comparer comparer) throws IOException {
        if (old == null) return; require(now != null, "Form default resources removed");
        for (PdfName type : old.keySet()) {
            String path = "/AcroForm/DR" + type;
            PdfObject oldValue = old.get(type), newValue = now.get(type);
            if (oldValue instanceof PdfDictionary o && newValue instanceof PdfDictionary n) {
                for (PdfName name : o.keySet()) {
                    require(n.containsKey(name), "Form default resource removed at " + path + name);
                    comparer.compare(o.get(name, false), n.get(name, false), path + name, 0);
                }
            } else comparer.compare(old.get(type, false), now.get(type, false), path, 0);
        }
    }

    /**
     * Signature field that already carries a non-null value in the given revision.
     */
    private static boolean signedSignatureField(PdfDocument document, String name) {
        PdfFormField field = name == null ? null : fields(document).get(name);
        return field != null && PdfName.Sig.equals(field.getFormType())
                && field.getValue() != null && !field.getValue().isNull();
    }

    /**
     * Ff must be absent or a number on both sides, and the new flags may equal the old ones or add
     * only bit 1. Example: 4 to 5 passes; 0 to 2 and 1 to 0 fail.
     */
    private static void readOnlyFlagOnly(PdfDictionary old, PdfDictionary now, String path) throws IOException {
        PdfObject oldValue = old.get(PdfName.Ff), newValue = now.get(PdfName.Ff);
        require((oldValue == null || oldValue instanceof PdfNumber) && (newValue == null || newValue instanceof PdfNumber),
                "Malformed field flags at " + path);
        int oldFlags = oldValue == null ? 0 : ((PdfNumber) oldValue).intValue();
        int newFlags = newValue == null ? 0 : ((PdfNumber) newValue).intValue();
        require(newFlags == oldFlags || newFlags == (oldFlags | 1), "Field flags changed at " + path);
    }

    /**
     * Checks an added signature against the locks of every signature already present: DocMDP
     * references, FieldMDP references and the Lock dictionary of each signature's field.
     */
    private static void permissions(PdfDocument before, PdfDocument after, String added) throws IOException {
        SignatureUtil util = new SignatureUtil(before);
        PdfDictionary addedDictionary = new SignatureUtil(after).getSignatureDictionary(added);
        // A document timestamp, identified by its ETSI.RFC3161 SubFilter, is not subject to the
        // DocMDP check.
        boolean timestamp = addedDictionary != null && PdfName.ETSI_RFC3161.equals(addedDictionary.getAsName(PdfName.SubFilter));
        for (String name : util.getSignatureNames()) {
            PdfArray references = util.getSignatureDictionary(name).getAsArray(PdfName.Reference);
            if (references != null) for (PdfObject object : items(references)) {
                PdfDictionary reference = (PdfDictionary) resolve(object);
                PdfName transform = reference.getAsName(PdfName.TransformMethod);
                PdfDictionary parameters = reference.getAsDictionary(PdfName.TransformParams);
                // DocMDP allows the addition when P is absent, 2 or 3; any other value rejects it.
                if (PdfName.DocMDP.equals(transform) && !timestamp)
                    require(parameters == null || parameters.getAsNumber(PdfName.P) == null
                            || parameters.getAsNumber(PdfName.P).intValue() == 2
                            || parameters.getAsNumber(PdfName.P).intValue() == 3, "DocMDP prohibits additional signatures");
                if (PdfName.FieldMDP.equals(transform)) lock(parameters, added);
            }
            PdfFormField oldField = fields(before).get(name);
            lock(oldField.getPdfObject().getAsDictionary(PdfName.Lock), added);
        }
    }

    /**
     * All locks every field, Include locks the listed ones and Exclude locks the unlisted ones.
     * Action defaults to All, and a missing dictionary locks nothing.
     */
    private static void lock(PdfDictionary dictionary, String fieldName) throws IOException {
        if (dictionary == null) return; PdfName action = dictionary.getAsName(PdfName.Action);
        if (action == null) action = PdfName.All;
        require(PdfName.All.equals(action) || PdfName.Include.equals(action) || PdfName.Exclude.equals(action), "Unsupported field lock action");
        require(PdfName.All.equals(action) || dictionary.getAsArray(PdfName.Fields) != null, "Missing field lock list");
        boolean listed = false;
        for (PdfObject item : items(dictionary.getAsArray(PdfName.Fields))) {
            String listedName = ((PdfString) resolve(item)).toUnicodeString();
            // A listed name also covers its descendants: listing "a" matches "a" and "a.b" but not
            // "ab".
            listed |= fieldName.equals(listedName) || fieldName.startsWith(listedName + ".");
        }
        require(!PdfName.All.equals(action)
                        && !(PdfName.Include.equals(action) && listed)
                        && !(PdfName.Exclude.equals(action) && !listed),
                "FieldMDP prohibits signing field: " + fieldName);
    }

    /**
     * Each extension entry must be a dictionary holding exactly two entries, a BaseVersion name
     * and an ExtensionLevel number.
     */
    private static void extensions(PdfDictionary extensions) throws IOException {
        if (extensions == null) return;
        for (PdfName key : extensions.keySet()) {
            PdfDictionary value = extensions.getAsDictionary(key);
            require(value != null && value.size() == 2 && value.getAsName(PdfName.BaseVersion) != null
                    && value.getAsNumber(PdfName.ExtensionLevel) != null, "Unsupported PDF extension definition");
        }
    }

    /**
     * Only Type, Certs, OCSPs, CRLs and VRI are accepted in the DSS, and each is checked for its
     * expected shape; any other key rejects the revision.
     */
    private static void dss(PdfDictionary dictionary) throws IOException {
        if (dictionary == null) return;
        for (PdfName key : dictionary.keySet()) {
            String name = key.getValue();
            PdfObject value = dictionary.get(key);
            switch (name) {
                case "Type" -> require(value instanceof PdfName, "Malformed DSS type");
                case "Certs", "OCSPs", "CRLs" -> streams(value);
                case "VRI" -> {
                    require(value instanceof PdfDictionary && ((PdfDictionary) value).size() <= 10_000, "Malformed VRI");
                    PdfDictionary vri = (PdfDictionary) value;
                    for (PdfName id : vri.keySet()) {
                        // VRI keys must be exactly 40 hexadecimal characters, and each entry may
                        // hold only certificate, OCSP and CRL stream arrays, a TU string, a TS
                        // stream and a Type.
                        require(id.getValue().matches("[0-9A-Fa-f]{40}"), "Malformed VRI identifier");
                        PdfDictionary vriEntry = vri.getAsDictionary(id); require(vriEntry != null, "Malformed VRI entry");
                        for (PdfName valueKey : vriEntry.keySet()) {
                            PdfObject vriValue = vriEntry.get(valueKey);
                            switch (valueKey.getValue()) {
                                case "Cert", "OCSP", "CRL" -> streams(vriValue);
                                case "TU" -> require(vriValue instanceof PdfString, "Malformed VRI date");
                                case "TS" -> require(vriValue instanceof PdfStream, "Malformed VRI timestamp");
                                case "Type" -> require(vriValue instanceof PdfName, "Malformed VRI type");
                                default -> require(false, "Unsupported VRI entry");
                            }
                        }
                    }
                }
                default -> require(false, "Unsupported DSS entry: " + name);
            }
        }
    }

    /**
     * Array of at most 10,000 items, each resolving to a stream.
     */
    private static void streams(PdfObject value) throws IOException {
        require(value instanceof PdfArray && ((PdfArray) value).size() <= 10_000, "Malformed DSS stream array");
        for (PdfObject item : items((PdfArray) value)) require(resolve(item) instanceof PdfStream, "Malformed DSS stream");
    }

    /**
     * Compares the tagged structure tree of two revisions. The only additions allowed are a new
     * Document wrapper directly under the root, new Form elements pointing through OBJR to widgets
     * of added signature fields, and the matching ParentTree entries. One instance serves one
     * comparison, since its maps and counters accumulate.
     */
    private static final class StructureTree {
        /**
         * The depth cap applies to element recursion; the node cap is shared by element visits and
         * by flattened number and name tree entries.
         */
        private static final int MAX_DEPTH = 256, MAX_NODES = 1_000_000;
        private static final Set<String> FORM_KEYS = Set.of("Type", "S", "P", "Pg", "K", "Alt");
        private static final Set<String> WRAPPER_KEYS = Set.of("Type", "S", "P", "K");
        private static final Set<String> OBJR_KEYS = Set.of("Type", "Obj", "Pg");
        /**
         * oldSize separates new object numbers from old ones.
         */
        private final int oldSize; private final PdfDocument after; private final Comparer comparer;
        /**
         * Widgets of the newly added signature fields in the newer revision, keyed by reference.
         */
        private final Map<String, PdfDictionary> widgets = new HashMap<>();
        /**
         * Reference of each accepted Form element to the widget it points at; the containsValue
         * check lets each widget be claimed only once.
         */
        private final Map<String, String> forms = new HashMap<>();
        /**
         * visited holds elements already compared, so shared or cyclic references are walked once.
         */
        private final Set<String> visited = new HashSet<>(); private int nodes;

        StructureTree(int oldSize, PdfDocument after, Set<String> added, Comparer comparer) {
            this.oldSize = oldSize; this.after = after; this.comparer = comparer;
            Map<String, PdfFormField> fields = PdfIntegrityValidator.fields(after);
            for (String name : added) {
                PdfFormField field = fields.get(name);
                if (field != null) for (PdfWidgetAnnotation widget : field.getWidgets()) {
                    String reference = ref(widget.getPdfObject());
                    if (reference != null) widgets.put(reference, widget.getPdfObject());
                }
            }
        }

        /**
         * An absent old tree forbids a new one. Root entries are compared apart from the keys the
         * tree writer rebuilds, children are matched, and then the ParentTree and IDTree are
         * checked.
         */
        void compare(PdfObject beforeRoot, PdfObject afterRoot) throws IOException {
            PdfObject beforeValue = resolve(beforeRoot), afterValue = resolve(afterRoot);
            if (beforeValue == null || beforeValue.isNull()) { require(afterValue == null || afterValue.isNull(), "Structure tree added"); return; }
            require(beforeValue instanceof PdfDictionary && afterValue instanceof PdfDictionary, "Structure tree changed");
            PdfDictionary oldRoot = (PdfDictionary) beforeValue, newRoot = (PdfDictionary) afterValue;
            String[] rebuiltKeys = {"K", "ParentTree", "ParentTreeNextKey", "IDTree"};
            comparer.compare(without(oldRoot, rebuiltKeys), without(newRoot, rebuiltKeys), "/StructTreeRoot", 0);
            List<PdfObject> rootKids = kids(newRoot);
            // When the new root has exactly one new Document kid, that wrapper stands in for the
            // root and its children are matched against the old root's children.
            PdfDictionary wrapper = rootKids.size() == 1 ? wrapper(rootKids.get(0), newRoot) : null;
            if (wrapper != null) {
                visited.add(ref(rootKids.get(0)));
                children(oldRoot, wrapper, "/StructTreeRoot/K/0", 1);
            }
            else children(oldRoot, newRoot, "/StructTreeRoot", 0);
            // Must follow the children walk, because it reads the forms accepted there.
            parentTree(oldRoot, newRoot);
            Map<String, PdfObject> oldIds = tree(oldRoot.get(PdfName.IDTree, false), PdfName.Names, "/StructTreeRoot/IDTree");
            Map<String, PdfObject> newIds = tree(newRoot.get(PdfName.IDTree, false), PdfName.Names, "/StructTreeRoot/IDTree");
            // IDTree keys must stay exactly the same and each value must match.
            require(oldIds.keySet().equals(newIds.keySet()), "Structure element IDs changed");
            for (Map.Entry<String, PdfObject> entry : oldIds.entrySet())
                entry(entry.getValue(), newIds.get(entry.getKey()), "/StructTreeRoot/IDTree/" + entry.getKey());
        }

        /**
         * Accepted only as a new structure element with S Document, no keys beyond Type, S, P and
         * K, and a P that refers to the given parent.
         */
        private PdfDictionary wrapper(PdfObject kid, PdfDictionary expectedParent) {
            if (!isNew(kid)) return null;
            PdfObject resolved = resolve(kid);
            if (!(resolved instanceof PdfDictionary dictionary) || !element(dictionary)) return null;
            boolean valid = PdfName.Document.equals(dictionary.getAsName(PdfName.S)) && keys(dictionary, WRAPPER_KEYS)
                    && ref(dictionary.get(PdfName.P, false)) != null
                    && ref(dictionary.get(PdfName.P, false)).equals(ref(expectedParent));
            return valid ? dictionary : null;
        }

        /**
         * New Form elements for added signatures are removed first; the remaining kids must pair
         * up with the old ones by position.
         */
        private void children(PdfDictionary old, PdfDictionary current, String path, int depth) throws IOException {
            List<PdfObject> oldKids = kids(old), newKids = new ArrayList<>();
            for (PdfObject kid : kids(current)) if (!addedForm(kid, current)) newKids.add(kid);
            require(oldKids.size() == newKids.size(), "Structure changed at " + path + "/K");
            for (int i = 0; i < oldKids.size(); i++)
                kid(oldKids.get(i), newKids.get(i), old, current, path + "/K/" + i, depth + 1);
        }

        /**
         * An element must stay the same indirect object. Its entries except K, P and Pg must
         * match, Pg must keep its reference, and P must stay unchanged or move from the old parent
         * to the new one, as when the wrapper is inserted.
         */
        private void kid(PdfObject beforeKid, PdfObject afterKid, PdfDictionary oldParent, PdfDictionary newParent, String path, int depth) throws IOException {
            require(depth <= MAX_DEPTH && ++nodes <= MAX_NODES, "Structure comparison limit at " + path);
            PdfObject oldValue = resolve(beforeKid), newValue = resolve(afterKid);
            if (oldValue instanceof PdfDictionary old && element(old)) {
                require(newValue instanceof PdfDictionary current && element(current)
                        && Objects.equals(ref(beforeKid), ref(afterKid)), "Structure element replaced at " + path);
                // An element already compared through another path is not walked again.
                if (ref(afterKid) != null && !visited.add(ref(afterKid))) return;
                PdfDictionary currentDictionary = (PdfDictionary) newValue;
                String[] linkKeys = {"K", "P", "Pg"};
                comparer.compare(without(old, linkKeys), without(currentDictionary, linkKeys), path, 0);
                same(old.get(PdfName.Pg, false), currentDictionary.get(PdfName.Pg, false), path + "/Pg");
                String beforeParent = ref(old.get(PdfName.P, false));
                String currentParent = ref(currentDictionary.get(PdfName.P, false));
                boolean wrapped = Objects.equals(beforeParent, ref(oldParent)) && Objects.equals(currentParent, ref(newParent));
                require(Objects.equals(beforeParent, currentParent) || wrapped, "Structure parent changed at " + path);
                children(old, currentDictionary, path, depth);
            } else if (oldValue instanceof PdfDictionary old && newValue instanceof PdfDictionary current) {
                String[] referenceKeys = {"Pg", "Obj", "Stm", "StmOwn"};
                comparer.compare(without(old, referenceKeys), without(current, referenceKeys), path, 0);
                for (String key : referenceKeys) same(old.get(new PdfName(key), false), current.get(new PdfName(key), false), path + "/" + key);
            } else comparer.compare(beforeKid, afterKid, path, 0);
        }

        /**
         * Accepts a kid as an added Form element only when every rule holds: new object, S Form,
         * allowed keys only, Alt a string if present, P referring to this parent, K an OBJR to an
         * unclaimed added-signature widget, and any Pg equal to that widget's page. An accepted
         * form is recorded in forms.
         */
        private boolean addedForm(PdfObject kid, PdfDictionary parent) {
            String reference = ref(kid);
            if (!isNew(kid)) return false;
            PdfObject resolved = resolve(kid);
            if (!(resolved instanceof PdfDictionary dictionary) || !element(dictionary)
                    || !PdfName.Form.equals(dictionary.getAsName(PdfName.S)) || !keys(dictionary, FORM_KEYS)) return false;
            if (dictionary.get(PdfName.Alt) != null && !(dictionary.get(PdfName.Alt) instanceof PdfString)) return false;
            if (!Objects.equals(ref(dictionary.get(PdfName.P, false)), ref(parent)) || ref(parent) == null) return false;
            PdfObject object = resolve(dictionary.get(PdfName.K, false));
            if (!(object instanceof PdfDictionary objr) || !PdfName.OBJR.equals(objr.getAsName(PdfName.Type)) || !keys(objr, OBJR_KEYS)) return false;
            String target = ref(objr.get(PdfName.Obj, false));
            if (target == null || !widgets.containsKey(target) || forms.containsValue(target)) return false;
            String page = page(widgets.get(target));
            for (PdfObject value : new PdfObject[]{dictionary.get(PdfName.Pg, false), objr.get(PdfName.Pg, false)})
                if (value != null && (page == null || !page.equals(ref(value)))) return false;
            forms.put(reference, target); return true;
        }

        /**
         * Old number keys must remain with matching values. Each new key must point to a recorded
         * Form element and equal its widget's StructParent. Example: a widget with StructParent 7
         * needs a new entry 7 resolving to its Form element.
         */
        private void parentTree(PdfDictionary old, PdfDictionary current) throws IOException {
            Map<String, PdfObject> oldTree = tree(old.get(PdfName.ParentTree, false), PdfName.Nums, "/StructTreeRoot/ParentTree");
            Map<String, PdfObject> newTree = tree(current.get(PdfName.ParentTree, false), PdfName.Nums, "/StructTreeRoot/ParentTree");
            for (Map.Entry<String, PdfObject> entry : oldTree.entrySet()) {
                require(newTree.containsKey(entry.getKey()), "Parent tree entry removed: " + entry.getKey());
                entry(entry.getValue(), newTree.get(entry.getKey()), "/StructTreeRoot/ParentTree/" + entry.getKey());
            }
            Set<String> newlyReferenced = new HashSet<>();
            for (Map.Entry<String, PdfObject> entry : newTree.entrySet()) {
                if (oldTree.containsKey(entry.getKey())) continue;
                String form = forms.get(ref(entry.getValue()));
                require(form != null && entry.getKey().equals(structParent(widgets.get(form))),
                        "Parent tree entry added: " + entry.getKey());
                newlyReferenced.add(form);
            }
            // Every added widget that declares a StructParent must have received such an entry.
            for (Map.Entry<String, PdfDictionary> widget : widgets.entrySet())
                require(structParent(widget.getValue()) == null || newlyReferenced.contains(widget.getKey()),
                        "Signature widget structure entry missing");
            PdfObject oldNext = old.get(PdfName.ParentTreeNextKey), newNext = current.get(PdfName.ParentTreeNextKey);
            // ParentTreeNextKey may appear or grow but must stay a number; removing it or lowering
            // it is rejected.
            require(newNext == null ? oldNext == null : newNext instanceof PdfNumber && (oldNext == null || oldNext instanceof PdfNumber
                    && ((PdfNumber) newNext).doubleValue() >= ((PdfNumber) oldNext).doubleValue()),
                    "Parent tree next key changed");
        }

        /**
         * Arrays are matched element by element. Any other value must keep its reference, and its
         * contents are compared only when it was not already walked as an element.
         */
        private void entry(PdfObject before, PdfObject after, String path) throws IOException {
            PdfObject oldValue = resolve(before), newValue = resolve(after);
            if (oldValue instanceof PdfArray oldArray) {
                require(newValue instanceof PdfArray array && oldArray.size() == array.size(), "Structure entry changed at " + path);
                PdfArray newArray = (PdfArray) newValue;
                for (int i = 0; i < oldArray.size(); i++) entry(oldArray.get(i, false), newArray.get(i, false), path + "/" + i);
            } else {
                same(before, after, path);
                String key = ref(after);
                if (key == null || !visited.contains(key)) comparer.compare(before, after, path, 0);
            }
        }

        /**
         * References must match; direct objects are compared by content instead.
         */
        private void same(PdfObject before, PdfObject after, String path) throws IOException {
            require(Objects.equals(ref(before), ref(after)), "Structure reference changed at " + path);
            if (ref(before) == null) comparer.compare(before, after, path, 0);
        }

        /**
         * Flattens a number or name tree into insertion-ordered key-value pairs, with an identity
         * set guarding against cycles.
         */
        private Map<String, PdfObject> tree(PdfObject root, PdfName valueKey, String path) throws IOException {
            Map<String, PdfObject> result = new LinkedHashMap<>();
            flatten(root, valueKey, path, result, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
            return result;
        }

        /**
         * Each node must be a dictionary, not revisited and at most 64 levels deep. Its Nums or
         * Names array must have even length, and its Kids are flattened recursively.
         */
        private void flatten(PdfObject object, PdfName valueKey, String path, Map<String, PdfObject> result,
                             Set<PdfObject> visiting, int depth) throws IOException {
            PdfObject value = resolve(object);
            if (value == null || value.isNull()) return;
            require(depth <= 64 && value instanceof PdfDictionary && visiting.add(value), "Malformed structure tree at " + path);
            PdfDictionary node = (PdfDictionary) value;
            PdfObject values = resolve(node.get(valueKey, false));
            if (values != null) {
                require(values instanceof PdfArray && ((PdfArray) values).size() % 2 == 0, "Malformed structure tree at " + path);
                PdfArray array = (PdfArray) values;
                for (int i = 0; i < array.size(); i += 2) {
                    PdfObject keyObject = resolve(array.get(i, false)); String key;
                    // Number keys must be integral and become decimal strings; name keys keep
                    // their raw bytes through ISO-8859-1, so distinct byte strings stay distinct.
                    if (keyObject instanceof PdfNumber number && (PdfName.Nums.equals(valueKey) && number.doubleValue() == number.intValue()))
                        key = String.valueOf(number.intValue());
                    else if (keyObject instanceof PdfString string && PdfName.Names.equals(valueKey))
                        key = new String(string.getValueBytes(), StandardCharsets.ISO_8859_1);
                    else throw new IOException("Malformed structure tree key at " + path);
                    // Duplicate keys are rejected, and each pair counts against the node cap.
                    require(++nodes <= MAX_NODES && result.put(key, array.get(i + 1, false)) == null,
                            "Duplicate structure tree key at " + path);
                }
            }
            PdfObject kids = resolve(node.get(PdfName.Kids, false));
            if (kids != null) {
                require(kids instanceof PdfArray, "Malformed structure tree at " + path);
                for (PdfObject kid : items((PdfArray) kids)) flatten(kid, valueKey, path, result, visiting, depth + 1);
            }
        }

        /**
         * An integral StructParent becomes its decimal string. A fractional one becomes "", which
         * never equals a flattened key, so its widget cannot be matched.
         */
        private String structParent(PdfDictionary dictionary) {
            PdfNumber value = dictionary == null ? null : dictionary.getAsNumber(PdfName.StructParent);
            return value == null ? null : value.doubleValue() == value.intValue()
                    ? String.valueOf(value.intValue()) : "";
        }

        /**
         * The widget's P reference when set; otherwise the page in the newer revision whose Annots
         * lists the widget, or null.
         */
        private String page(PdfDictionary widget) {
            String direct = ref(widget.get(PdfName.P, false)); if (direct != null) return direct;
            String annotation = ref(widget);
            for (int i = 1; i <= after.getNumberOfPages(); i++)
                for (PdfObject object : items(after.getPage(i).getPdfObject().getAsArray(PdfName.Annots)))
                    if (annotation != null && annotation.equals(ref(object))) return ref(after.getPage(i).getPdfObject());
            return null;
        }

        /**
         * A new object has an object number at or above the earlier revision's object count.
         */
        private boolean isNew(PdfObject object) {
            PdfIndirectReference reference = object instanceof PdfIndirectReference x ? x
                    : object == null ? null : object.getIndirectReference();
            return reference != null && reference.getObjNumber() >= oldSize;
        }

        /**
         * A structure element has Type StructElem, or no Type and an S entry.
         */
        private static boolean element(PdfDictionary dictionary) {
            PdfName type = dictionary.getAsName(PdfName.Type);
            return PdfName.StructElem.equals(type) || type == null && dictionary.containsKey(PdfName.S);
        }

        private static boolean keys(PdfDictionary dictionary, Set<String> allowed) {
            for (PdfName key : dictionary.keySet()) if (!allowed.contains(key.getValue())) return false;
            return true;
        }

        /**
         * K may be one kid or an array of kids; either way kids are returned unresolved, and an
         * absent or null K gives no kids.
         */
        private static List<PdfObject> kids(PdfDictionary dictionary) {
            PdfObject value = dictionary.get(PdfName.K, false);
            if (value == null || value.isNull()) return List.of();
            value = resolve(value); if (value instanceof PdfArray array) return items(array);
            return List.of(dictionary.get(PdfName.K, false));
        }
    }

    /**
     * The six PDF whitespace bytes: NUL, tab, line feed, form feed, carriage return and space.
     */
    private static boolean white(byte value) {
        return value == 0 || value == 9 || value == 10 || value == 12 || value == 13 || value == 32;
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    /**
     * Deep comparison of two object graphs. A pair of indirect objects is compared at most once
     * per instance, and the depth and node limits bound the walk.
     */
    private static final class Comparer {
        private final Set<String> compared = new HashSet<>(); private int nodes;
        /**
         * Streams compare their data and then their dictionaries, dictionaries their key sets and
         * values, arrays their elements, and strings their raw bytes. Any other value, such as a
         * name, number or boolean, must have the same toString text.
         */
        void compare(PdfObject beforeObject, PdfObject afterObject, String path, int depth) throws IOException {
            require(depth <= 100 && ++nodes <= 100_000, "PDF comparison resource limit at " + path);
            String beforeRef = ref(beforeObject), afterRef = ref(afterObject);
            // The pair is recorded before it is walked, so cycles and shared subtrees end here,
            // even when the first walk is still in progress.
            if (beforeRef != null && afterRef != null && !compared.add(beforeRef + "|" + afterRef)) return;
            PdfObject before = resolve(beforeObject), after = resolve(afterObject);
            // Null or PdfNull on the old side requires the same on the new side; anything new
            // there counts as an added object.
            if (before == null || before.isNull()) { require(after == null || after.isNull(), "Added object at " + path); return; }
            require(after != null && before.getType() == after.getType(), "Object type changed at " + path);
            if (before instanceof PdfStream beforeStream && after instanceof PdfStream afterStream) {
                // Stream data must be equal byte for byte; Length, Filter and DecodeParms are left
                // out of the dictionary comparison.
                require(Arrays.equals(beforeStream.getBytes(), afterStream.getBytes()), "Stream changed at " + path);
                compare(without(beforeStream, "Length", "Filter", "DecodeParms"),
                        without(afterStream, "Length", "Filter", "DecodeParms"), path + "/Dictionary", depth + 1);
            } else if (before instanceof PdfDictionary beforeDictionary && after instanceof PdfDictionary afterDictionary) {
                // Two pages are compared through their snapshots, so Parent and Annots are not
                // followed and inherited attributes are included.
                PdfDictionary oldComparable = PdfName.Page.equals(beforeDictionary.getAsName(PdfName.Type))
                        && PdfName.Page.equals(afterDictionary.getAsName(PdfName.Type)) ? pageSnapshot(beforeDictionary) : beforeDictionary;
                PdfDictionary newComparable = PdfName.Page.equals(beforeDictionary.getAsName(PdfName.Type))
                        && PdfName.Page.equals(afterDictionary.getAsName(PdfName.Type)) ? pageSnapshot(afterDictionary) : afterDictionary;
                require(oldComparable.size() <= 10_000 && newComparable.size() <= 10_000, "Dictionary comparison limit at " + path);
                require(oldComparable.keySet().equals(newComparable.keySet()), "Dictionary keys changed at " + path);
                for (PdfName key : oldComparable.keySet()) {
                    // A DocMDP or FieldMDP Data entry is skipped when both sides point to the same
                    // indirect object, so its link back into the document is not walked.
                    if (PdfName.Data.equals(key) && (PdfName.DocMDP.equals(oldComparable.getAsName(PdfName.TransformMethod))
                            || PdfName.FieldMDP.equals(oldComparable.getAsName(PdfName.TransformMethod)))
                            && ref(oldComparable.get(key, false)) != null
                            && ref(oldComparable.get(key, false)).equals(ref(newComparable.get(key, false)))) continue;
                    compare(oldComparable.get(key, false), newComparable.get(key, false), path + key, depth + 1);
                }
            } else if (before instanceof PdfArray beforeArray && after instanceof PdfArray afterArray) {
                // Arrays above 100,000 items are refused before their sizes are compared.
                require(beforeArray.size() <= 100_000 && afterArray.size() <= 100_000, "Array comparison limit at " + path);
                require(beforeArray.size() == afterArray.size(), "Array size changed at " + path);
                for (int i = 0; i < beforeArray.size(); i++) compare(beforeArray.get(i, false), afterArray.get(i, false), path + "/" + i, depth + 1);
            } else if (before instanceof PdfString beforeString && after instanceof PdfString afterString) {
                // Strings above 16 MiB are refused before their bytes are compared.
                require(beforeString.getValueBytes().length <= 16 * 1024 * 1024 && afterString.getValueBytes().length <= 16 * 1024 * 1024,
                        "String comparison limit at " + path);
                require(Arrays.equals(beforeString.getValueBytes(), afterString.getValueBytes()), "String changed at " + path);
            } else require(before.toString().equals(after.toString()), "Value changed at " + path);
        }
    }
}
