/*
 * Downloads a version file and its detached signature through a Loader, then verifies the
 * signature against a fixed public key with a SignatureChecker. Instances are assembled by the
 * nested Builder. check must run before getDownloadedData, which returns the version bytes fetched
 * by the last check.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.IOException;
import java.security.NoSuchProviderException;

import tv.sybedor.signature_tool.SignatureChecker;

public class FirmwareSignatureChecker {
    private final Loader loader;
    private final SignatureChecker signatureChecker;
    private final String versionFileUrl;
    private final String signatureFileUrl;
    private final byte[] publicKey;
    /**
     * Set by check only after the signature has loaded. It stays null until then and keeps its
     * previous value when either load fails.
     */
    private byte[] data;

    private FirmwareSignatureChecker(Builder builder) {
        loader = builder.loader;
        signatureChecker = builder.signatureChecker;
        versionFileUrl = builder.versionFileUrl;
        signatureFileUrl = builder.signatureFileUrl;
        publicKey = builder.publicKey;
    }

    /**
     * check signature from server
     *
     * @return true - if signature is valid, else - false
     */
    public boolean check() {
        boolean isSignatureValid;
        // Each caught exception, including NoSuchProviderException from verification, makes check
        // return false instead of propagating.
        try {
            byte[] signature = loader.loadFile(signatureFileUrl);
            data = loader.loadFile(versionFileUrl);
            isSignatureValid = signatureChecker.verifySignature(data, publicKey, signature);
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            isSignatureValid = false;
        } catch (NoSuchProviderException e) {
            isSignatureValid = false;
        }

        return isSignatureValid;
    }

    /**
     * Returns null before any check. A non-null value does not mean the signature was valid,
     * because data is stored before verification; the result of check tells that.
     */
    public byte[] getDownloadedData() {
        return data;
    }

    /**
     * build does not validate the collected values, so a missing loader or checker only shows up
     * as a false result from check.
     */
    public static class Builder {
        private Loader loader;
        private SignatureChecker signatureChecker;
        private String versionFileUrl;
        private String signatureFileUrl;
        private byte[] publicKey;


        public Builder() {

        }

        public Builder loader(Loader loader) {
            this.loader = loader;
            return this;
        }

        public Builder signatureChecker(SignatureChecker signatureChecker) {
            this.signatureChecker = signatureChecker;
            return this;
        }

        public Builder versionFileUrl(String versionFileUrl) {
            this.versionFileUrl = versionFileUrl;
            return this;
        }

        public Builder signatureFileUrl(String signatureFileUrl) {
            this.signatureFileUrl = signatureFileUrl;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public FirmwareSignatureChecker build() {
            return new FirmwareSignatureChecker(this);
        }
    }

}
