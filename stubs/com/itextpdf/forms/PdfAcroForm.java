// Stand-in for iText's PdfAcroForm, written from this project's calls: a document's interactive
// form, whose whole field tree is read at once, so a malformed tree fails right away.
package com.itextpdf.forms;

import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.exceptions.PdfException;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PdfAcroForm {
    private static final PdfName T = new PdfName("T");

    private final Map<String, PdfFormField> fields = new LinkedHashMap<>();

    private PdfAcroForm(PdfDictionary form) {
        Set<PdfDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PdfDictionary field : dictionaries(form.get(PdfName.Fields), seen)) read(field, null, "", seen);
    }

    /**
     * The form of document, or null without /AcroForm. /Fields or /Kids that is not an array, an
     * entry that is not a dictionary, or a field reached twice throws PdfException.
     */
    public static PdfAcroForm getAcroForm(PdfDocument document, boolean createIfNotExist) {
        // createIfNotExist is ignored in this stub, so a document without /AcroForm always gives
        // null, whereas iText creates an empty form when the flag is true.
        PdfDictionary form = document.getCatalog().getPdfObject().getAsDictionary(PdfName.AcroForm);
        return form == null ? null : new PdfAcroForm(form);
    }

    /** Every field, terminal or not, by its fully qualified name, in tree order. */
    public Map<String, PdfFormField> getAllFormFields() {
        return fields;
    }

    private void read(PdfDictionary dictionary, PdfFormField parent, String prefix, Set<PdfDictionary> seen) {
        String name = prefix + (dictionary.get(T) instanceof PdfString partial ? partial.toUnicodeString() : "");
        PdfFormField field = new PdfFormField(dictionary, parent);
        fields.put(name, field);
        // Kids without /T are the field's widgets, not fields.
        for (PdfDictionary kid : dictionaries(dictionary.get(PdfName.Kids), seen))
            if (kid.get(T) != null) read(kid, field, name + ".", seen);
    }

    private static List<PdfDictionary> dictionaries(PdfObject value, Set<PdfDictionary> seen) {
        List<PdfDictionary> result = new ArrayList<>();
        if (value == null) return result;
        if (!(value instanceof PdfArray array)) throw new PdfException("Malformed form field list");
        for (int i = 0; i < array.size(); i++) {
            if (!(array.get(i, true) instanceof PdfDictionary dictionary) || !seen.add(dictionary))
                throw new PdfException("Malformed form field");
            result.add(dictionary);
        }
        return result;
    }
}
