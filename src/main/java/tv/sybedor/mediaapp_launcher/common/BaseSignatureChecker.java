/*
 * Checks a downloaded file against a detached signature fetched from the same URL with ".sig"
 * appended, using a public key. An instance is configured through the Builder. isSignatureValid
 * loads both files through IBaseLoader and verifies them. It keeps the signed bytes, so
 * getDownloadedData returns them afterwards without a second download; before that first call it
 * returns null.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.security.NoSuchProviderException;

import tv.sybedor.signature_tool.SignatureChecker;

public class BaseSignatureChecker {

    private final IBaseLoader loader;
    private final String signedFileUrl;
    private final String signatureFileUrl;
    private final byte[] publicKey;
    private final SignatureChecker signatureChecker;
    /**
     * Assigned before verification, so after a failed check it may still hold the bytes that did
     * not verify.
     */
    private byte[] signedData;

    public boolean isSignatureValid() {
        boolean result;

        try {

            // If loading the signature throws, signedData keeps its value from any earlier call.
            final byte[] signature = loader.loadData(signatureFileUrl);
            signedData = loader.loadData(signedFileUrl);

            result = signatureChecker.verifySignature(signedData, publicKey, signature);
        } catch (IllegalArgumentException | NullPointerException e) {
            result = false;
        } catch (NoSuchProviderException e) {
            //TODO: logger here
            result = false;
        }

        return result;
    }

    public byte[] getDownloadedData() {
        return signedData;
    }

    private BaseSignatureChecker(BaseSignatureChecker.Builder builder) {
        loader = builder.loader;
        signedFileUrl = builder.signedFileUrl;
        publicKey = builder.publicKey;
        // The log callback discards every message.
        signatureChecker = new SignatureChecker((msg) -> {}); //TODO logger here
        // For example, "update.json" is checked against "update.json.sig".
        signatureFileUrl = signedFileUrl + ".sig";
        signedData = null;
    }

    public static final class Builder {

        private IBaseLoader loader;
        private String signedFileUrl;
        private byte[] publicKey;

        public BaseSignatureChecker.Builder loader(IBaseLoader loader) {
            this.loader = loader;
            return this;
        }

        public BaseSignatureChecker.Builder signedFileUrl(String signedFileUrl) {
            this.signedFileUrl = signedFileUrl;
            return this;
        }

        public BaseSignatureChecker.Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public BaseSignatureChecker build() {
            return new BaseSignatureChecker(this);
        }
    }

}
