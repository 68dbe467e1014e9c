package md.cts.moldsign.pdf;

import java.io.IOException;

/**
 * Raised when a signature cannot be read.
 */
public final class BrokenSignatureException extends IOException {

    private final String signatureName;

    /**
     * Package-private, so only this package raises it. The signature name is kept apart from the
     * message.
     */
    BrokenSignatureException(String message, String signatureName, Throwable cause) {
        super(message, cause);
        this.signatureName = signatureName;
    }

    /** The name of the affected signature. */
    public String getSignatureName() {
        return signatureName;
    }
}
