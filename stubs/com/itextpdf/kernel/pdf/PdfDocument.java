// Stand-in for iText's PdfDocument, written from this project's calls: a PDF parsed by Apache PDFBox
// through PdfReader. PDFBox's objects are converted into the stand-ins' own model one indirect
// object at a time, when it is first resolved, so each indirect object is one Java instance. Nothing
// here changes a document: closing one opened with a writer writes the source bytes unchanged.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.exceptions.PdfException;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PdfDocument implements Closeable {
    private static final PdfName PAGES = new PdfName("Pages");

    private final PdfReader reader;
    private final PdfWriter writer;
    private final PDDocument document;
    private final PdfDictionary trailer;
    private final Map<String, PdfIndirectReference> references = new HashMap<>();
    private PdfCatalog catalog;
    private List<PdfPage> pages;

    public PdfDocument(PdfReader reader) {
        this(reader, null, null);
    }

    /** Opened with a writer, an encrypted file needs the owner's permission unless the reader allows unethical reading. */
    public PdfDocument(PdfReader reader, PdfWriter writer, StampingProperties properties) {
        this.reader = reader;
        this.writer = writer;
        PdfReader.Parsed parsed = reader.parse();
        document = parsed.document();
        if (writer != null && document.isEncrypted() && !reader.unethicalReading
                && !document.getCurrentAccessPermission().isOwnerPermission()) {
            close();
            // A plain PdfException here; iText throws its BadPasswordException subclass with this
            // message.
            throw new PdfException("PdfReader is not opened with owner password");
        }
        trailer = (PdfDictionary) convert(parsed.trailer());
    }

    public PdfReader getReader() {
        return reader;
    }

    /** The trailer of the newest cross-reference section; for a cross-reference stream, its dictionary. */
    public PdfDictionary getTrailer() {
        return trailer;
    }

    public PdfCatalog getCatalog() {
        if (catalog == null) {
            PdfObject root = convert(document.getDocument().getTrailer().getItem(COSName.ROOT));
            if (root instanceof PdfIndirectReference reference) root = reference.getRefersTo();
            if (!(root instanceof PdfDictionary dictionary)) throw new PdfException("Missing document catalog");
            catalog = new PdfCatalog(dictionary);
        }
        return catalog;
    }

    public int getNumberOfPages() {
        return pages().size();
    }

    /** The leaf page at a 1-based index, in page tree order. */
    public PdfPage getPage(int index) {
        return pages().get(index - 1);
    }

    private List<PdfPage> pages() {
        if (pages == null) {
            List<PdfPage> found = new ArrayList<>();
            collect(getCatalog().getPdfObject().get(PAGES), found, Collections.newSetFromMap(new IdentityHashMap<>()));
            pages = found;
        }
        return pages;
    }

    private static void collect(PdfObject node, List<PdfPage> found, Set<PdfObject> seen) {
        if (!(node instanceof PdfDictionary dictionary) || !seen.add(node)) throw new PdfException("Malformed page tree");
        PdfArray kids = dictionary.getAsArray(PdfName.Kids);
        if (kids == null && !PAGES.equals(dictionary.getAsName(PdfName.Type))) found.add(new PdfPage(dictionary));
        else if (kids != null) for (int i = 0; i < kids.size(); i++) collect(kids.get(i, true), found, seen);
    }

    /** The version in the file header. */
    public PdfVersion getPdfVersion() {
        return new PdfVersion(String.valueOf(document.getDocument().getVersion()));
    }

    /** One more than the highest object number in the cross-reference. */
    public int getNumberOfPdfObjects() {
        return (int) document.getDocument().getXrefTable().keySet().stream()
                .mapToLong(COSObjectKey::getNumber).max().orElse(0) + 1;
    }

    /** Closing throws no checked exception; with a writer, the unchanged source bytes are written to it. */
    @Override public void close() {
        try (document) {
            if (writer != null) {
                writer.output.write(reader.bytes);
                writer.output.flush();
            }
        } catch (IOException e) {
            throw new PdfException("Cannot close PDF", e);
        }
    }

    /** Converts the indirect object that reference names; a missing or free object is the null object. */
    PdfObject load(PdfIndirectReference reference) {
        COSBase base = document.getDocument().getObjectFromPool(
                new COSObjectKey(reference.getObjNumber(), reference.getGenNumber())).getObject();
        // An object that is only a reference to another is read as missing.
        if (base instanceof COSObject) base = null;
        PdfObject object = convert(base);
        if (!object.isNull()) object.setIndirectReference(reference);
        return object;
    }

    private PdfObject convert(COSBase base) {
        if (base instanceof COSObject object)
            return references.computeIfAbsent(object.getObjectNumber() + " " + object.getGenerationNumber(),
                    key -> new PdfIndirectReference(this, (int) object.getObjectNumber(), object.getGenerationNumber()));
        if (base instanceof COSDictionary dictionary) {
            PdfDictionary result = dictionary instanceof COSStream stream ? new PdfStream(stream) : new PdfDictionary();
            for (Map.Entry<COSName, COSBase> entry : dictionary.entrySet())
                result.put(new PdfName(entry.getKey().getName()), convert(entry.getValue()));
            return result;
        }
        if (base instanceof COSArray array) {
            PdfArray result = new PdfArray();
            for (int i = 0; i < array.size(); i++) result.add(convert(array.get(i)));
            return result;
        }
        if (base instanceof COSName name) return new PdfName(name.getName());
        if (base instanceof COSInteger number) return new PdfNumber(number.longValue());
        // Real numbers pass through PDFBox's float, so they keep only float precision, whereas
        // iText holds them as doubles.
        if (base instanceof COSFloat number) return new PdfNumber(Double.parseDouble(Float.toString(number.floatValue())));
        if (base instanceof COSString string) return new PdfString(string.getBytes());
        if (base instanceof COSBoolean value) return new PdfBoolean(value.getValue());
        return PdfNull.PDF_NULL;
    }
}
