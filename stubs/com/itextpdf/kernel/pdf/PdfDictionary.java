// Stand-in for iText's PdfDictionary, written from this project's calls: a PDF dictionary as an
// ordered map whose indirect values stay references until read.
package com.itextpdf.kernel.pdf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PdfDictionary extends PdfObject {
    private final Map<PdfName, PdfObject> entries = new LinkedHashMap<>();

    public byte getType() {
        return DICTIONARY;
    }

    public PdfObject put(PdfName key, PdfObject value) {
        return entries.put(key, value);
    }

    /** The value of key, resolved; null when absent. */
    public PdfObject get(PdfName key) {
        return get(key, true);
    }

    /** The value of key, resolved when direct is true; otherwise an indirect value is its reference. */
    public PdfObject get(PdfName key, boolean direct) {
        PdfObject value = entries.get(key);
        return direct && value instanceof PdfIndirectReference reference ? reference.getRefersTo() : value;
    }

    public PdfArray getAsArray(PdfName key) {
        return get(key) instanceof PdfArray value ? value : null;
    }

    public PdfDictionary getAsDictionary(PdfName key) {
        return get(key) instanceof PdfDictionary value ? value : null;
    }

    public PdfName getAsName(PdfName key) {
        return get(key) instanceof PdfName value ? value : null;
    }

    public PdfNumber getAsNumber(PdfName key) {
        return get(key) instanceof PdfNumber value ? value : null;
    }

    public Set<PdfName> keySet() {
        return entries.keySet();
    }

    public boolean containsKey(PdfName key) {
        return entries.containsKey(key);
    }

    public int size() {
        return entries.size();
    }
}
