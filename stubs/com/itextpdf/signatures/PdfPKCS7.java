// Stand-in for iText's PdfPKCS7, written from this project's calls: a PDF signature's CMS, checked
// against the bytes it covers with BouncyCastle.
package com.itextpdf.signatures;

import com.itextpdf.kernel.exceptions.PdfException;
import com.itextpdf.kernel.pdf.PdfName;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class PdfPKCS7 {
    private static final Provider PROVIDER = new BouncyCastleProvider();
    private static final Set<String> DETACHED = Set.of("adbe.pkcs7.detached", "ETSI.CAdES.detached");

    private final byte[] covered;
    private final PdfName subFilter;
    private final ContentInfo contentInfo;
    private final CMSSignedData signedData;

    /** contents may carry padding after the CMS, as /Contents of a signature does. */
    PdfPKCS7(byte[] contents, byte[] covered, PdfName subFilter) {
        // The covered bytes come whole with the constructor, unlike iText, where SignatureUtil
        // feeds them in afterwards through update().
        this.covered = covered;
        this.subFilter = subFilter;
        try (ASN1InputStream input = new ASN1InputStream(contents)) {
            contentInfo = ContentInfo.getInstance(input.readObject());
            signedData = new CMSSignedData(contentInfo);
        } catch (CMSException | IOException | RuntimeException e) {
            throw new PdfException("Signature contents are no CMS", e);
        }
    }

    /**
     * For a detached CMS signature, true when the signer's message digest is the digest of the
     * covered bytes and the signature verifies with the signer certificate in the CMS; for an RFC
     * 3161 document timestamp, true when the token's signature verifies and its message imprint is
     * that digest. GeneralSecurityException when the signer certificate is missing, or the SubFilter
     * or an algorithm is unsupported.
     */
    public boolean verifySignatureIntegrityAndAuthenticity() throws GeneralSecurityException {
        try {
            if (PdfName.ETSI_RFC3161.equals(subFilter)) {
                TimeStampToken token = new TimeStampToken(signedData);
                AlgorithmIdentifier algorithm = token.getTimeStampInfo().getHashAlgorithm();
                return Arrays.equals(digest(algorithm), token.getTimeStampInfo().getMessageImprintDigest())
                        && token.isSignatureValid(verifier(token.getCertificates(), token.getSID()));
            }
            if (subFilter == null || !DETACHED.contains(subFilter.getValue()))
                throw new GeneralSecurityException("Unsupported signature SubFilter: " + subFilter);
            CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(covered), contentInfo);
            SignerInformation signer = detached.getSignerInfos().getSigners().iterator().next();
            // BouncyCastle checks the message digest attribute against the covered bytes here.
            return signer.verify(verifier(detached.getCertificates(), signer.getSID()));
        } catch (CMSSignerDigestMismatchException e) {
            return false;
        } catch (CMSException | TSPException | IOException | OperatorCreationException | RuntimeException e) {
            throw new GeneralSecurityException("Cannot verify signature: " + e.getMessage(), e);
        }
    }

    private byte[] digest(AlgorithmIdentifier algorithm) throws OperatorCreationException, IOException {
        DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build().get(algorithm);
        try (OutputStream output = calculator.getOutputStream()) {
            output.write(covered);
        }
        return calculator.getDigest();
    }

    private static SignerInformationVerifier verifier(Store<X509CertificateHolder> certificates, SignerId signer)
            throws GeneralSecurityException, OperatorCreationException {
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer);
        if (matches.isEmpty()) throw new GeneralSecurityException("Signer certificate missing");
        return new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(matches.iterator().next());
    }
}
