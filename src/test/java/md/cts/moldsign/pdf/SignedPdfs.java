/*
 * Builds test PDFs with PDFBox: an unsigned one-page file, and incremental updates that add a
 * signature or replace page 1's content. Everything is signed with one in-memory RSA key and a
 * self-issued certificate, both made once when the class loads. sign gives PDFBox a callback that
 * returns either a detached CMS signature or an RFC 3161 timestamp token over the bytes PDFBox
 * passes it. Each result is a fresh byte array, so calls nest, as in sign(sign(unsigned(), ...),
 * ...).
 */
package md.cts.moldsign.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Makes PDFs the way a signing application does: PDFBox documents, signed with CMS from BouncyCastle. */
final class SignedPdfs {
    /**
     * SubFilter names; TIMESTAMP also makes sign produce a document timestamp.
     */
    static final String DETACHED = "adbe.pkcs7.detached", TIMESTAMP = "ETSI.RFC3161";
    private static final KeyPair KEY;
    private static final X509CertificateHolder CERTIFICATE;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEY = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Test signer");
            // now anchors a validity window of one day (86 400 000 ms) on each side, so the
            // certificate is valid while the tests run.
            long now = System.currentTimeMillis();
            // One certificate serves both kinds; a timestamp token needs this critical key usage.
            CERTIFICATE = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86_400_000), new Date(now + 86_400_000), name, KEY.getPublic())
                    .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY.getPrivate()));
        } catch (Exception e) {
            // Any failure here leaves the class unusable; Java reports it as
            // ExceptionInInitializerError on first use.
            throw new IllegalStateException(e);
        }
    }

    private SignedPdfs() {
    }

    /** A one-page PDF whose content stream is stored uncompressed. */
    static byte[] unsigned() throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            // Stored uncompressed so that tests can find and alter "(Hello)" by a plain byte
            // search.
            page.setContents(new PDStream(document, new ByteArrayInputStream("BT (Hello) Tj ET".getBytes(StandardCharsets.US_ASCII))));
            document.addPage(page);
            // A full save gives the base revision that every later incremental update appends to.
            return save(document, false);
        }
    }

    /** Adds a signature of subFilter in an incremental update; a docMdp above 0 makes it a certification signature with that P. */
    static byte[] sign(byte[] pdf, String subFilter, int docMdp) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName(subFilter));
            boolean timestamp = TIMESTAMP.equals(subFilter);
            // A document timestamp gets /Type /DocTimeStamp and no signing date; an ordinary
            // signature records the current time.
            if (timestamp) signature.setType(COSName.DOC_TIME_STAMP);
            else signature.setSignDate(Calendar.getInstance());
            // A docMdp of 0 makes an approval signature. Otherwise, a /Reference entry with
            // TransformMethod /DocMDP and P in TransformParams makes it a certifying signature;
            // for example, P = 1 permits no later changes.
            if (docMdp > 0) {
                COSDictionary parameters = new COSDictionary(), reference = new COSDictionary();
                parameters.setInt(COSName.P, docMdp);
                reference.setItem(COSName.getPDFName("TransformMethod"), COSName.DOCMDP);
                reference.setItem(COSName.getPDFName("TransformParams"), parameters);
                signature.getCOSObject().setItem(COSName.getPDFName("Reference"), new COSArray(List.of(reference)));
            }
            // PDFBox hands the callback the bytes covered by the byte range and embeds what it
            // returns as /Contents.
            document.addSignature(signature, content -> cms(content.readAllBytes(), timestamp));
            // Incremental, so earlier signed bytes stay untouched and their signatures remain
            // verifiable.
            return save(document, true);
        }
    }

    /** Replaces page 1's content stream in an incremental update. */
    static byte[] changeContent(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDPage page = document.getPage(0);
            page.setContents(new PDStream(document, new ByteArrayInputStream("BT (Changed) Tj ET".getBytes(StandardCharsets.US_ASCII))));
            // Without this flag an incremental save skips the page dictionary, and its new
            // /Contents reference would not be written.
            page.getCOSObject().setNeedToBeUpdated(true);
            return save(document, true);
        }
    }

    private static byte[] save(PDDocument document, boolean incremental) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (incremental) document.saveIncremental(output);
        else document.save(output);
        return output.toByteArray();
    }

    private static byte[] cms(byte[] content, boolean timestamp) throws IOException {
        try {
            SignerInfoGenerator signer = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY.getPrivate()), CERTIFICATE);
            if (timestamp) {
                TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer,
                        new JcaDigestCalculatorProviderBuilder().build().get(signer.getDigestAlgorithm()), new ASN1ObjectIdentifier("1.2.3.4"));
                tokens.addCertificates(new CollectionStore<>(List.of(CERTIFICATE)));
                TimeStampRequestGenerator request = new TimeStampRequestGenerator();
                // Asks for the certificate to be carried inside the token.
                request.setCertReq(true);
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
                // The SHA-256 digest of content goes in the request; serial 1 and the current time
                // go in the token, whose encoding becomes /Contents.
                return tokens.generate(request.generate(TSPAlgorithms.SHA256, digest), BigInteger.ONE, new Date()).getEncoded();
            }
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signer);
            generator.addCertificates(new CollectionStore<>(List.of(CERTIFICATE)));
            // false leaves the content out of the CMS structure, which makes the signature
            // detached, as adbe.pkcs7.detached expects.
            return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        } catch (Exception e) {
            // Wrapped because the signing callback may throw only IOException.
            throw new IOException(e);
        }
    }
}
