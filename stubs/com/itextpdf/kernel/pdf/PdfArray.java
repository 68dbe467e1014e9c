// Stand-in for iText's PdfArray, written from this project's calls: a PDF array as a list whose
// indirect items stay references until read.
package com.itextpdf.kernel.pdf;

import java.util.ArrayList;
import java.util.List;

public class PdfArray extends PdfObject {
    private final List<PdfObject> items = new ArrayList<>();

    public byte getType() {
        return ARRAY;
    }

    /**
     * Package-private in this stub, unlike iText's public PdfArray.add.
     */
    void add(PdfObject item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /** The item at index, resolved when direct is true. */
    public PdfObject get(int index, boolean direct) {
        PdfObject item = items.get(index);
        return direct && item instanceof PdfIndirectReference reference ? reference.getRefersTo() : item;
    }

    /** The resolved item at index when it is a number, else null. */
    public PdfNumber getAsNumber(int index) {
        return get(index, true) instanceof PdfNumber number ? number : null;
    }
}
