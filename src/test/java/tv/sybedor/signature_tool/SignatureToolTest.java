/*
 * Runs SignatureTool.main the way the command line would and compares what it prints. A signature
 * made with the private key should verify with the public key and stop verifying once the data
 * changes. A wrong argument count should print both usage lines.
 */
package tv.sybedor.signature_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureToolTest {
    /**
     * Both key paths are relative, so the tests must run from the directory that holds src.
     */
    static final String PRIVATE_KEY = "src/test/resources/keys/n3_private.pk8";
    static final String PUBLIC_KEY = "src/main/assets/n3_public.der";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Swaps System.out to capture what main prints, and restores it in finally so a throwing main
     * can't leave later output going to the buffer. trim drops the trailing newline.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SignatureTool.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void signsAndVerifiesAndRefusesChangedData() throws Exception {
        File data = folder.newFile("data.txt");
        Files.write(data.toPath(), "21300\n".getBytes());
        String signature = new File(folder.getRoot(), "data.txt.sig").getPath();

        assertEquals("Create signature: ok", run("sign", data.getPath(), PRIVATE_KEY, signature));
        assertEquals("Verify signature: valid", run("verify", data.getPath(), PUBLIC_KEY, signature));

        // 21300 becomes 21301, which has the same length, so only the content differs from what
        // was signed.
        Files.write(data.toPath(), "21301\n".getBytes());
        assertEquals("Verify signature: not valid", run("verify", data.getPath(), PUBLIC_KEY, signature));
    }

    @Test
    public void wrongArgumentCountPrintsBothUsageLines() {
        // Two arguments instead of four; both usage lines are expected, not only the one for sign.
        String usage = run("sign", "data");
        assertTrue(usage.contains("Usage: sign data_file private_key signature_file"));
        assertTrue(usage.contains("Usage: verify data_file public_key signature_file"));
    }
}
