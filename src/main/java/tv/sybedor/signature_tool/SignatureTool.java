/*
 * Command-line entry point that hands off to the signer or the checker, chosen by the first
 * argument ("sign" or "verify"). The remaining arguments are the data file, the key file and the
 * signature file. Any other argument count, or any other operation, prints both usage lines.
 */
package tv.sybedor.signature_tool;

import java.security.NoSuchProviderException;

public class SignatureTool
{
    public static void main(String[] args)
    {
        if (args.length != 4)
        {
            System.out.println("Usage: sign data_file private_key signature_file");
            System.out.println("Usage: verify data_file public_key signature_file");
            return;
        }

        boolean status = false;
        String operation = args[0];
        switch (operation)
        {
            case "sign" :
            {
                // The label and the result share one line because print adds no line break.
                System.out.print("Create signature: ");
                SignatureCreator signatureCreator = new SignatureCreator();
                status = signatureCreator.createSignature(args[1], args[2], args[3]);
                System.out.println(status ? "ok" : "error");
            }
            break;
            case "verify" :
            {
                System.out.print("Verify signature: ");
                // A null logger keeps the checker silent, so only the final verdict appears.
                SignatureChecker signatureChecker = new SignatureChecker(null);
                try
                {
                    status = signatureChecker.verifySignature(args[1], args[2], args[3]);
                }
                catch (NoSuchProviderException e)
                {
                    // The error line ends the pending label, and "not valid" still follows because
                    // status stayed false.
                    System.out.println("verify error: " + e);
                }
                System.out.println(status ? "valid" : "not valid");
            }
            break;
            default :
                System.out.println("Usage: sign data_file private_key signature_file");
                System.out.println("Usage: verify data_file public_key signature_file");
        }
    }
}
