// Stand-in for iText's PdfFormField, written from this project's calls: one field of a form, with
// the entries it inherits from its parent fields.
package com.itextpdf.forms.fields;

import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;

import java.util.ArrayList;
import java.util.List;

public class PdfFormField {
    private static final PdfName FT = new PdfName("FT"), V = new PdfName("V"), T = new PdfName("T"),
            SUBTYPE = new PdfName("Subtype"), WIDGET = new PdfName("Widget");

    private final PdfDictionary field;
    private final PdfFormField parent;

    /** A field and the field whose /Kids hold it, null at the top of the tree. */
    public PdfFormField(PdfDictionary field, PdfFormField parent) {
        this.field = field;
        this.parent = parent;
    }

    public PdfDictionary getPdfObject() {
        return field;
    }

    /** /FT, inherited; null when absent. */
    public PdfName getFormType() {
        return inherited(FT) instanceof PdfName type ? type : null;
    }

    /** /V resolved, inherited; null when absent. */
    public PdfObject getValue() {
        return inherited(V);
    }

    private PdfObject inherited(PdfName key) {
        for (PdfFormField node = this; node != null; node = node.parent) {
            PdfObject value = node.field.get(key);
            if (value != null) return value;
        }
        return null;
    }

    /** The field itself when it is also a widget, else its kids without /T. */
    public List<PdfWidgetAnnotation> getWidgets() {
        List<PdfWidgetAnnotation> widgets = new ArrayList<>();
        if (WIDGET.equals(field.getAsName(SUBTYPE))) widgets.add(new PdfWidgetAnnotation(field));
        PdfArray kids = field.getAsArray(PdfName.Kids);
        if (widgets.isEmpty() && kids != null)
            for (int i = 0; i < kids.size(); i++)
                if (kids.get(i, true) instanceof PdfDictionary kid && kid.get(T) == null) widgets.add(new PdfWidgetAnnotation(kid));
        return widgets;
    }
}
