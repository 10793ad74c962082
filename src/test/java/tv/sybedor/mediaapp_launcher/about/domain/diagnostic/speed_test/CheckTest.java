/*
 * Applies each speed-test Check type to one fixed TestResult at two thresholds and compares what
 * apply returns. A threshold one step past the measured value should return true, and a threshold
 * equal to it should return false.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.Parameter;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

/** The speed-test checks: times fail above their threshold, attempts and speeds on their side of it. */
public class CheckTest {
    /**
     * Level and title are fixed, so only the type, the threshold and the result decide what apply
     * returns.
     */
    private static boolean fails(Check.Type type, long threshold, TestResult result) {
        return new Check.Builder().type(type).level(Check.SeverityLevel.ERROR).title("t").threshold(threshold).build().apply(result);
    }

    @Test
    public void eachCheckFailsOnItsSideOfTheThreshold() {
        // One result serves every case, and each type has its own distinct value (10, 20 and 30
        // ms, two successful and one failed attempt, speeds 1000 to 4000). values()[0] is
        // whichever status is declared first.
        TestResult result = new TestResult.Builder()
                .status(TestResult.Status.values()[0])
                .successfulAttempts(2)
                .failedAttempts(1)
                .measurement(Parameter.MIN_MS, 10L)
                .measurement(Parameter.AVG_MS, 20L)
                .measurement(Parameter.MAX_MS, 30L)
                .measurement(Parameter.MIN_CHUNK_DOWNLOAD_SPEED, 1000L)
                .measurement(Parameter.AVG_CHUNK_DOWNLOAD_SPEED, 2000L)
                .measurement(Parameter.MIN_FILE_DOWNLOAD_SPEED, 3000L)
                .measurement(Parameter.AVG_FILE_DOWNLOAD_SPEED, 4000L)
                .build();
        // Times and failed attempts expect true when the value is above the threshold (MIN_MS 10
        // against 9). Successful attempts and speeds expect true when it is below
        // (SUCCESSFUL_ATTEMPTS 2 against 3).
        Object[][] cases = {
                {Check.Type.MIN_MS, 9L, true}, {Check.Type.MIN_MS, 10L, false},
                {Check.Type.AVG_MS, 19L, true}, {Check.Type.AVG_MS, 20L, false},
                {Check.Type.MAX_MS, 29L, true}, {Check.Type.MAX_MS, 30L, false},
                {Check.Type.SUCCESSFUL_ATTEMPTS, 3L, true}, {Check.Type.SUCCESSFUL_ATTEMPTS, 2L, false},
                {Check.Type.FAILED_ATTEMPTS, 0L, true}, {Check.Type.FAILED_ATTEMPTS, 1L, false},
                {Check.Type.MIN_CHUNK_DOWNLOAD_SPEED, 1001L, true}, {Check.Type.MIN_CHUNK_DOWNLOAD_SPEED, 1000L, false},
                {Check.Type.AVG_CHUNK_DOWNLOAD_SPEED, 2001L, true}, {Check.Type.AVG_CHUNK_DOWNLOAD_SPEED, 2000L, false},
                {Check.Type.MIN_FILE_DOWNLOAD_SPEED, 3001L, true}, {Check.Type.MIN_FILE_DOWNLOAD_SPEED, 3000L, false},
                {Check.Type.AVG_FILE_DOWNLOAD_SPEED, 4001L, true}, {Check.Type.AVG_FILE_DOWNLOAD_SPEED, 4000L, false},
        };
        for (Object[] c : cases) {
            // The message names the type and the threshold, so a failure points to one of the
            // eighteen cases.
            assertEquals(c[0] + " " + c[1], c[2], fails((Check.Type) c[0], (Long) c[1], result));
        }
    }
}
