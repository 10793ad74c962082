/*
 * Signs a data file with a PKCS#8-encoded private key and writes the raw signature bytes to a
 * file. createSignature reads the data and the key, lets the default provider supply the
 * Settings.ALGORITHM and Settings.KEY_TYPE implementations, and saves the result. Every failure on
 * that path lands in its single catch and becomes a false return. Messages go straight to standard
 * output.
 */
package tv.sybedor.signature_tool;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

class SignatureCreator
{
    public static void main(String args[])
    {
        if (args.length != 3)
        {
            System.out.println("Usage: SignatureCreator data_file private_key signature_file");
        }
        else
        {
            SignatureCreator signatureCreator = new SignatureCreator();
            // Same three-argument form as the checker's main, with the private key in place of the
            // public one.
            boolean status = signatureCreator.createSignature(args[0], args[1], args[2]);
            System.out.println("Create signature: " + (status ? "ok" : "error"));
        }
    }

    public boolean createSignature(String dataFileName, String privateKeyFileName, String signatureFileName)
    {
        // A null from readFile or readPrivateKey isn't checked here; it fails later in update,
        // initSign or the key spec constructor, and that exception is caught below.
        try
        {
            byte[] data = readFile(dataFileName);
            PrivateKey privateKey = readPrivateKey(privateKeyFileName);
            Signature sig = Signature.getInstance(Settings.ALGORITHM);
            sig.initSign(privateKey);
            sig.update(data);
            byte[] signature = sig.sign();
            saveSignature(signatureFileName, signature);
        }
        catch (Exception ex)
        {
            printLog("Caught exception " + ex.toString());
            return false;
        }
        return true;
    }

    private byte[] readFile(String fileName)
    {
        String errorStr;
        try (FileInputStream file = new FileInputStream(fileName))
        {
            // As in the checker, the buffer size comes from available(), and readFully fails if
            // the file turns out shorter.
            byte[] msg = new byte[file.available()];
            new DataInputStream(file).readFully(msg);
            return msg;
        }
        catch (IOException ex)
        {
            errorStr = ex.toString();
        }
        printLog("can't read msg from file " + fileName + ". Error: " + errorStr);
        return null;
    }

    private PrivateKey readPrivateKey(String fileName)
    {
        byte[] encodedKey = readFile(fileName);
        PrivateKey privateKey = null;
        try
        {
            // No provider is named, so the highest-preference provider offering this key type is
            // used.
            KeyFactory keyFactory = KeyFactory.getInstance(Settings.KEY_TYPE);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedKey);
            privateKey = keyFactory.generatePrivate(privateKeySpec);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e)
        {
            printLog("Can't create private key. Error: " + e);
        }
        // Null when the key can't be built; initSign then fails inside createSignature.
        return privateKey;
    }

    private void saveSignature(String fileName, byte[] signature) throws IOException
    {
        IOException error;
        // The IllegalArgumentException is not an IOException, but createSignature's catch of
        // Exception still turns it into a false result.
        if (fileName == null || fileName.isEmpty() || signature == null)
        {
            throw new IllegalArgumentException();
        }
        // Opening the stream truncates an existing file, so a failed write can leave it empty or
        // partial.
        try (FileOutputStream output = new FileOutputStream(fileName))
        {
            output.write(signature);
            return;
        }
        catch (IOException ex)
        {
            error = ex;
        }
        // The error is logged here and then rethrown, so createSignature logs it a second time.
        printLog("Can't save signature. Error: " + error);
        throw error;
    }

    private void printLog(String message)
    {
        System.out.println(message);
    }
}
