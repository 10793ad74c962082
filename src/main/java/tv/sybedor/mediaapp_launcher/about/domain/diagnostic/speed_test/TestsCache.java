/*
 * Keeps speed-test parameters as a JSON string in a file under the app's files directory, with the
 * bundled asset of the same name as fallback data. put overwrites the file, while getAllTests and
 * getAllGroups read it back and parse it through TestsParser, and getTestsByGroup filters the
 * result of getAllTests. Writes and reads are synchronized on the instance.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.FileUtilities;

public class TestsCache implements ITestsCache {
    private static final String TAG = TestsCache.class.getName();
    private static final String DEFAULT_PARAMETERS_FILE = "speed-test.json";
    private final String cacheFile;
    private final String defaultData;

    public static TestsCache create(Context context) {
        String cacheFile = context.getFilesDir() + "/" + DEFAULT_PARAMETERS_FILE;
        AssetManager assetManager = context.getAssets();
        String defaultData = "";
        // If the asset can't be opened or read, the IOException is swallowed and the fallback data
        // stays an empty string, so construction still succeeds.
        try (InputStream is = assetManager.open(DEFAULT_PARAMETERS_FILE)) {
            defaultData = FileUtilities.inputStreamToString(is);
        } catch (IOException ignored) {}
        return new TestsCache(cacheFile, defaultData);
    }

    public TestsCache(String cacheFile, String defaultData) {
        this.cacheFile = cacheFile;
        this.defaultData = defaultData;
    }

    @Override
    public void put(String jsonStr) {
        if (jsonStr == null) {
            return;
        }

        // Locking on the instance keeps this write from interleaving with the read in
        // getCacheJsonStr on the same file.
        synchronized (this) { //protect write
            JsonFileUtils.saveToFile(cacheFile, jsonStr);
        }
    }

    @Override
    public List<TestParameters> getAllTests() {
        String data = getCacheJsonStr();
        List<TestParameters> result = TestsParser.parseListParameters(data);

        // The bundled data is parsed only when the cached data yields no tests; a non-empty cached
        // list is returned as is and never merged with the defaults.
        if (result.size() == 0) {
            result = TestsParser.parseListParameters(defaultData);
        }

        return result;
    }

    @Override
    public List<TestParameters> getTestsByGroup(String group) {
        List<TestParameters> result = new ArrayList<>();

        // A null or empty group returns an empty list without touching the cache file.
        if (group == null || group.isEmpty()) {
            return result;
        }

        // Each call re-reads and re-parses the file, because no parsed copy is held in memory.
        for (TestParameters test : getAllTests()) {
            if (group.equals(test.getGroup())) {
                result.add(test);
            }
        }

        return result;
    }

    @Override
    public List<TestGroup> getAllGroups() {
        String data = getCacheJsonStr();
        List<TestGroup> result = TestsParser.parseListGroups(data);

        if (result.size() == 0) {
            result = TestsParser.parseListGroups(defaultData);
        }

        return result;
    }

    private String getCacheJsonStr() {
        synchronized (this) { // protect read
            return JsonFileUtils.loadStrFromFile(cacheFile);
        }
    }
}
