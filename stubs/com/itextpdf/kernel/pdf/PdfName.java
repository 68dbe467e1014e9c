// Stand-in for iText's PdfName, written from this project's calls: a PDF name, equal by value and
// printed as "/" plus the value, with a constant for each name the project uses.
package com.itextpdf.kernel.pdf;

public class PdfName extends PdfObject {
    public static final PdfName AP = new PdfName("AP"), AcroForm = new PdfName("AcroForm"), Action = new PdfName("Action"),
            All = new PdfName("All"), Alt = new PdfName("Alt"), Annots = new PdfName("Annots"),
            BaseVersion = new PdfName("BaseVersion"), ByteRange = new PdfName("ByteRange"), CropBox = new PdfName("CropBox"),
            DA = new PdfName("DA"), DR = new PdfName("DR"), Data = new PdfName("Data"), DocMDP = new PdfName("DocMDP"),
            Document = new PdfName("Document"), ETSI_RFC3161 = new PdfName("ETSI.RFC3161"), Exclude = new PdfName("Exclude"),
            ExtensionLevel = new PdfName("ExtensionLevel"), Extensions = new PdfName("Extensions"), Ff = new PdfName("Ff"),
            FieldMDP = new PdfName("FieldMDP"), Fields = new PdfName("Fields"), Form = new PdfName("Form"),
            IDTree = new PdfName("IDTree"), Include = new PdfName("Include"), K = new PdfName("K"), Kids = new PdfName("Kids"),
            Lock = new PdfName("Lock"), MediaBox = new PdfName("MediaBox"), N = new PdfName("N"), Names = new PdfName("Names"),
            Nums = new PdfName("Nums"), OBJR = new PdfName("OBJR"), Obj = new PdfName("Obj"), P = new PdfName("P"),
            Page = new PdfName("Page"), Parent = new PdfName("Parent"), ParentTree = new PdfName("ParentTree"),
            ParentTreeNextKey = new PdfName("ParentTreeNextKey"), Pg = new PdfName("Pg"), Prev = new PdfName("Prev"),
            Rect = new PdfName("Rect"), Reference = new PdfName("Reference"), Resources = new PdfName("Resources"),
            Rotate = new PdfName("Rotate"), S = new PdfName("S"), Sig = new PdfName("Sig"), SigFlags = new PdfName("SigFlags"),
            StructElem = new PdfName("StructElem"), StructParent = new PdfName("StructParent"),
            StructTreeRoot = new PdfName("StructTreeRoot"), SubFilter = new PdfName("SubFilter"),
            TransformMethod = new PdfName("TransformMethod"), TransformParams = new PdfName("TransformParams"),
            Type = new PdfName("Type"), Version = new PdfName("Version");

    private final String value;

    public PdfName(String value) {
        this.value = value;
    }

    public byte getType() {
        return NAME;
    }

    public String getValue() {
        return value;
    }

    @Override public boolean equals(Object other) {
        return other instanceof PdfName name && name.value.equals(value);
    }

    @Override public int hashCode() {
        return value.hashCode();
    }

    @Override public String toString() {
        return "/" + value;
    }
}
