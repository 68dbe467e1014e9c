// Stand-in for iText's SignatureUtil, written from this project's calls: finds a document's
// signatures in its form and reads the bytes each one covers.
package com.itextpdf.signatures;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.exceptions.PdfException;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignatureUtil {
    private static final PdfName CONTENTS = new PdfName("Contents");

    private final PdfDocument document;
    /** Signature value dictionaries by field name, read from the form once: nothing here changes a document. */
    private final Map<String, PdfDictionary> signatures = new LinkedHashMap<>();

    public SignatureUtil(PdfDocument document) {
        this.document = document;
        PdfAcroForm form = PdfAcroForm.getAcroForm(document, false);
        if (form != null) for (Map.Entry<String, PdfFormField> field : form.getAllFormFields().entrySet())
            if (PdfName.Sig.equals(field.getValue().getFormType()) && field.getValue().getValue() instanceof PdfDictionary value
                    && value.getAsArray(PdfName.ByteRange) != null && value.get(CONTENTS) instanceof PdfString)
                signatures.put(field.getKey(), value);
    }

    /** Names of the signed /Sig fields, ordered by where their signed range ends. */
    public List<String> getSignatureNames() {
        return signatures.keySet().stream().sorted((a, b) -> Long.compare(end(signatures.get(a)), end(signatures.get(b)))).toList();
    }

    /** Offset plus length of the last ByteRange pair, or -1 when that pair is not two numbers. */
    private static long end(PdfDictionary signature) {
        PdfArray range = signature.getAsArray(PdfName.ByteRange);
        int size = range.size();
        PdfNumber offset = size < 2 ? null : range.getAsNumber(size - 2), length = size < 2 ? null : range.getAsNumber(size - 1);
        return offset == null || length == null ? -1 : offset.longValue() + length.longValue();
    }

    public PdfDictionary getSignatureDictionary(String name) {
        return signatures.get(name);
    }

    /**
     * True when ByteRange is [0 a b c], b + c is the document's length, and the bytes from a to b
     * are exactly the hex string of /Contents.
     */
    public boolean signatureCoversWholeDocument(String name) {
        PdfDictionary signature = getSignatureDictionary(name);
        long[] range = signature == null ? null : range(signature);
        byte[] bytes = document.getReader().getSourceBytes();
        if (range == null || range.length != 4 || range[0] != 0 || range[2] + range[3] != bytes.length
                || range[1] < 0 || range[2] - range[1] < 2 || bytes[(int) range[1]] != '<' || bytes[(int) range[2] - 1] != '>')
            return false;
        String hex = new String(bytes, (int) range[1] + 1, (int) (range[2] - range[1] - 2), StandardCharsets.ISO_8859_1);
        try {
            return Arrays.equals(HexFormat.of().parseHex(hex), ((PdfString) signature.get(CONTENTS)).getValueBytes());
        } catch (IllegalArgumentException notHex) {
            return false;
        }
    }

    /** The ByteRange as numbers, or null when an entry is not a number. */
    private static long[] range(PdfDictionary signature) {
        PdfArray array = signature.getAsArray(PdfName.ByteRange);
        long[] range = new long[array.size()];
        for (int i = 0; i < range.length; i++) {
            if (array.getAsNumber(i) == null) return null;
            range[i] = array.getAsNumber(i).longValue();
        }
        return range;
    }

    /** The signature over the bytes its ByteRange covers; PdfException when /Contents is no CMS. */
    public PdfPKCS7 readSignatureData(String name) {
        PdfDictionary signature = getSignatureDictionary(name);
        long[] range = signature == null ? null : range(signature);
        if (range == null || range.length % 2 != 0) throw new PdfException("Malformed signature: " + name);
        byte[] bytes = document.getReader().getSourceBytes();
        ByteArrayOutputStream covered = new ByteArrayOutputStream();
        for (int i = 0; i < range.length; i += 2) {
            if (range[i] < 0 || range[i + 1] < 0 || range[i] + range[i + 1] > bytes.length)
                throw new PdfException("Signature ByteRange outside the document: " + name);
            covered.write(bytes, (int) range[i], (int) range[i + 1]);
        }
        return new PdfPKCS7(((PdfString) signature.get(CONTENTS)).getValueBytes(), covered.toByteArray(),
                signature.getAsName(PdfName.SubFilter));
    }
}
