/*
 * Verifies a detached signature over some data with a public key, using the installed security
 * providers. The file-name overload reads all three files into memory and passes them to the
 * byte-array overload. That overload searches the providers in preference order for the first one
 * that supplies both the Settings.ALGORITHM signature and a Settings.KEY_TYPE key factory able to
 * parse the X.509-encoded key, then runs the check with it. Progress and errors go to the optional
 * Logger. A missing provider is thrown; other failures only make the result false.
 */
package tv.sybedor.signature_tool;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureChecker
{
    /**
     * Receives diagnostic lines; main passes System.out::println, and a null logger silences all
     * output.
     */
    public interface Logger
    {
        public void printLog(String message);
    }

    public SignatureChecker(Logger logger)
    {
        this.logger = logger;
        this.providerName = null;
    }

    public static void main(String[] args)
    {
        SignatureChecker signatureChecker = new SignatureChecker(System.out::println);
        // Exactly three arguments are required; otherwise only the usage line is printed.
        if (args.length != 3)
        {
            signatureChecker.printLog("Usage: SignatureChecker data_file public_key signature_file");
        }
        else
        {
            // Stays false when no provider is found, so that case prints the error line and then
            // "not valid".
            boolean signatureStatus = false;
            try
            {
                signatureStatus = signatureChecker.verifySignature(args[0], args[1], args[2]);
            }
            catch (NoSuchProviderException e)
            {
                System.out.println("Verify error: " + e);
            }
            System.out.println("Verify signature: " + (signatureStatus ? "valid" : "not valid"));
        }
    }

    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }

    /**
     * All three files are read before any provider search, and a file that can't be read becomes
     * null. Null data only makes the result false, but an unreadable key makes every provider fail
     * and ends in NoSuchProviderException.
     */
    public boolean verifySignature(String dataFileName, String publicKeyFileName, String signatureFileName) throws NoSuchProviderException
    {
        byte[] data = readFile(dataFileName);
        byte[] signature = readFile(signatureFileName);
        byte[] publicKeyBuf = readFile(publicKeyFileName);
        return verifySignature(data, publicKeyBuf, signature);
    }

    public boolean verifySignature(byte[] data, byte[] publicKeyBuf, byte[] signature) throws NoSuchProviderException
    {
        boolean result = false;
        Signature sig = null;
        PublicKey publicKey = null;
        boolean ready = false;
        // Providers come in preference order, so the first one that can do both steps is used; for
        // example, if the first lacks the algorithm, its exception is logged and the second is
        // tried.
        for (Provider currentProvider : Security.getProviders())
        {
            try
            {
                final String currentProviderName = currentProvider.getName();
                sig = Signature.getInstance(Settings.ALGORITHM, currentProviderName);
                publicKey = createPublicKey(publicKeyBuf, currentProviderName);
                // ready is set only here, and true ends the loop at once, so after the loop sig
                // and publicKey always come from the same provider.
                ready = ((sig != null) && (publicKey != null));
                printLog("providerName: " + currentProviderName + ", ready: " + ready);
            }
            catch (NoSuchProviderException | NoSuchAlgorithmException ex)
            {
                printLog("provider exception: " + ex);
            }
            if (ready)
                break;
        }
        // Also covers a key that no provider could parse, since createPublicKey then returns null
        // every time.
        if (!ready)
        {
            throw new NoSuchProviderException("can't find provider");
        }
        // Any failure during verification, such as null data or a malformed signature, is logged
        // and leaves result false instead of throwing.
        try
        {
            sig.initVerify(publicKey);
            sig.update(data);
            result = sig.verify(signature);
            printLog("signature status: " + result);
        }
        catch (Exception ex)
        {
            printLog("Security exception " + ex.toString());
        }
        return result;
    }

    private byte[] readFile(String fileName)
    {
        String errorStr;
        try (FileInputStream file = new FileInputStream(fileName))
        {
            // The buffer is sized from available() before reading, taking that as the full file
            // length; readFully throws EOFException if fewer bytes arrive.
            byte[] data = new byte[file.available()];
            new DataInputStream(file).readFully(data);
            return data;
        }
        catch (IOException ex)
        {
            errorStr = ex.toString();
        }
        // Reached only after an I/O error; callers must cope with the null return.
        printLog("Can't read file " + fileName + ". Error: " + errorStr);
        return null;
    }

    private PublicKey createPublicKey(byte[] publicKeyBuf, String providerName)
    {
        PublicKey publicKey = null;
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance(Settings.KEY_TYPE, providerName);
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKeyBuf);
            publicKey = keyFactory.generatePublic(publicSpec);
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | NullPointerException ex)
        {
            printLog("Can't create public key. Error: " + ex);
            return null;
        }
        return publicKey;
    }

    private void printLog(String message)
    {
        // Messages are dropped when no logger was given.
        if (logger != null && message != null)
            logger.printLog(message);
    }

    private final Logger logger;
    private String providerName;
}
