/*
 * Turns JSON text into speed-test configuration objects: a list of test groups from a top-level
 * "groups" array, and a list of test parameters from a top-level "speedTests" array. Each array
 * element goes through its own parse method, which returns null when a required key is missing, a
 * value has the wrong type or an enum string is unknown. The list methods skip those nulls, so one
 * bad element drops only itself. Test parameters carry a nested check list that is parsed the same
 * way.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestsParser {
    private static final String TAG = TestsParser.class.getName();

    private static final String JSON_ID = "id";

    private static final String JSON_TYPE = "type";
    private static final String JSON_TITLE = "title";
    private static final String JSON_RESOURCE = "resource";
    private static final String JSON_GROUP = "group";
    private static final String JSON_ATTEMPTS = "attempts";
    private static final String JSON_TIME_LIMIT_MS = "timeLimitMs";
    private static final String JSON_CHUNK_SIZE_BYTES = "chunkSizeBytes";
    private static final String JSON_NUM_CHUNKS = "numChunks";
    private static final String JSON_CHECK_LIST = "checkList";

    private static final String JSON_CHECK_TYPE = "type";
    private static final String JSON_CHECK_LEVEL = "severityLevel";
    private static final String JSON_CHECK_PRIORITY = "priority";
    private static final String JSON_CHECK_THRESHOLD = "threshold";
    private static final String JSON_CHECK_TITLE = "title";

    private static final String JSON_GROUPS = "groups";
    private static final String JSON_SPEED_TESTS = "speedTests";
    private static final String JSON_GROUPS_ID = "id";
    private static final String JSON_GROUPS_TITLE = "title";

    /**
     * Null or empty input returns an empty list without attempting to parse.
     */
    public static List<TestGroup> parseListGroups(String jsonStr) {
        List<TestGroup> result = new ArrayList<>();

        if (jsonStr == null || jsonStr.isEmpty()) {
            return result;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing "groups" key throws here, lands in the empty catch and yields an empty
            // list.
            JSONArray jsonTestGroups = json.getJSONArray(JSON_GROUPS);

            for (int i = 0; i < jsonTestGroups.length(); i++) {
                // A non-object element throws and ends the loop, but groups already added stay in
                // the result.
                JSONObject object = jsonTestGroups.getJSONObject(i);
                TestGroup group = parseGroup(object);
                if (group != null) {
                    result.add(group);
                }
            }

        } catch (JSONException e) {}

        // Holds every group parsed before any exception, so it may be partial rather than empty.
        return result;
    }

    /**
     * Follows the same rules as parseListGroups, reading the "speedTests" array instead.
     */
    public static List<TestParameters> parseListParameters(String jsonStr) {
        List<TestParameters> result = new ArrayList<>();

        if (jsonStr == null || jsonStr.isEmpty()) {
            return result;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray jsonSpeedTests = json.getJSONArray(JSON_SPEED_TESTS);

            for (int i = 0; i < jsonSpeedTests.length(); i++) {
                JSONObject object = jsonSpeedTests.getJSONObject(i);
                TestParameters parameters = parseParameters(object);
                if (parameters != null) {
                    result.add(parameters);
                }
            }

        } catch (JSONException e) {}

        return result;
    }

    /**
     * Requires id, type, title, group, resource, attempts, timeLimitMs and checkList; returns null
     * if any is absent or unconvertible.
     */
    public static TestParameters parseParameters(JSONObject json) {
        try {
            String id = json.getString(JSON_ID);
            String typeStr = json.getString(JSON_TYPE);
            String title = json.getString(JSON_TITLE);
            String group = json.getString(JSON_GROUP);
            String resource = json.getString(JSON_RESOURCE);
            Long attempts = json.getLong(JSON_ATTEMPTS);
            Long timeLimit = json.getLong(JSON_TIME_LIMIT_MS);
            // chunkSizeBytes and numChunks are optional and stay 0 when the key is absent.
            Long chunkSize = 0L;
            if (json.has(JSON_CHUNK_SIZE_BYTES)) {
                chunkSize = json.getLong(JSON_CHUNK_SIZE_BYTES);
            }
            Long numChunks = 0L;
            if (json.has(JSON_NUM_CHUNKS)) {
                numChunks = json.getLong(JSON_NUM_CHUNKS);
            }
            // An unknown type string throws IllegalArgumentException, caught below, so the whole
            // test becomes null; matching is case-sensitive here, unlike check types.
            TestType type = toTestType(typeStr);
            JSONArray jsonChecks = json.getJSONArray(JSON_CHECK_LIST);
            List<Check> checks = new ArrayList<>();

            for (int i = 0; i < jsonChecks.length(); i++) {
                JSONObject jsonCheck = jsonChecks.getJSONObject(i);
                // An invalid check is dropped while the test itself is kept; for example, three
                // checks with one unknown type leave two checks.
                Check check = parseCheck(jsonCheck);
                if (check != null) {
                    checks.add(check);
                }
            }

            return new TestParameters.Builder()
                    .id(id)
                    .type(type)
                    .title(title)
                    .group(group)
                    .resource(resource)
                    .attempts(attempts.intValue())
                    .timeLimit(timeLimit)
                    .chunkSize(chunkSize)
                    .numChunks(numChunks)
                    .checkList(checks)
                    .build();
        } catch (JSONException | NullPointerException | IllegalArgumentException e) {
            // Any JSONException, NullPointerException or IllegalArgumentException raised while
            // reading or building discards the whole test.
            return null;
        }
    }

    /**
     * Requires type, priority, severityLevel, title and threshold; returns null when any is
     * missing or unrecognised.
     */
    public static Check parseCheck(JSONObject json) {
        try {
            String typeStr = json.getString(JSON_CHECK_TYPE);
            Long priority = json.getLong(JSON_CHECK_PRIORITY);
            String levelStr = json.getString(JSON_CHECK_LEVEL);
            String title = json.getString(JSON_CHECK_TITLE);
            Long threshold = json.getLong(JSON_CHECK_THRESHOLD);

            // The type is lowercased before matching, so "MIN-MS" maps to MIN_MS, while the
            // severity level is matched as given, so "Error" is rejected.
            Check.Type type = toCheckType(typeStr.toLowerCase());
            Check.SeverityLevel severityLevel = toSeverityLevel(levelStr);

            return new Check.Builder()
                    .type(type)
                    .priority(priority.intValue())
                    .level(severityLevel)
                    .title(title)
                    .threshold(threshold)
                    .build();
        } catch (JSONException | NullPointerException | IllegalArgumentException e) {
            // The thrown message never reaches callers; they only see null and skip the check.
            return null;
        }
    }

    /**
     * Needs both id and title; a group missing either becomes null and is skipped by
     * parseListGroups.
     */
    private static TestGroup parseGroup(JSONObject json) {
        try {
            String id = json.getString(JSON_GROUPS_ID);
            String title = json.getString(JSON_GROUPS_TITLE);

            return new TestGroup(id, title);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Only the exact lowercase strings "error" and "warning" are accepted; anything else throws
     * for parseCheck to catch.
     */
    private static Check.SeverityLevel toSeverityLevel(String value) {
        switch (value) {
            case "error":
                return Check.SeverityLevel.ERROR;
            case "warning":
                return Check.SeverityLevel.WARNING;
            default:
                throw new IllegalArgumentException("severity level error");
        }
    }

    /**
     * Maps the three accepted test type strings to enum values and throws on anything else.
     */
    private static TestType toTestType(String type) {
        switch (type) {
            case "dns-resolve":
                return TestType.DNS_RESOLVE;
            case "tcp-connect":
                return TestType.TCP_CONNECT;
            case "download-speed":
                return TestType.DOWNLOAD_SPEED;
            default:
                throw new IllegalArgumentException("test type error");
        }
    }

    /**
     * Receives already-lowercased input from parseCheck, so each case label is written in
     * lowercase.
     */
    private static Check.Type toCheckType(String type) {
        switch (type) {
            case "min-ms":
                return Check.Type.MIN_MS;
            case "max-ms":
                return Check.Type.MAX_MS;
            case "avg-ms":
                return Check.Type.AVG_MS;
            case "successful-attempts":
                return Check.Type.SUCCESSFUL_ATTEMPTS;
            case "failed-attempts":
                return Check.Type.FAILED_ATTEMPTS;
            case "min-file-download-speed":
                return Check.Type.MIN_FILE_DOWNLOAD_SPEED;
            case "avg-file-download-speed":
                return Check.Type.AVG_FILE_DOWNLOAD_SPEED;
            case "min-chunk-download-speed":
                return Check.Type.MIN_CHUNK_DOWNLOAD_SPEED;
            case "avg-chunk-download-speed":
                return Check.Type.AVG_CHUNK_DOWNLOAD_SPEED;
            default:
                throw new IllegalArgumentException("check type error");
        }
    }
}
