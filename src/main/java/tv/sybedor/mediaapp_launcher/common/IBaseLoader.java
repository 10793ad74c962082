/*
 * Loads data from URL paths into memory or a file, computes MD5 checksums, reports free space, and
 * sends log messages to a LogCallback.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.File;
import java.io.IOException;

public interface IBaseLoader {

    void setLogger(LogCallback logger);

    void loadDataToFile(String urlPath, File file) throws IOException, IllegalArgumentException;

    byte[] loadData(String urlPath);

    String calculateMD5(String pathTo);

    String calculateMD5(File fileTo);

    long checkFreeSpace(String pathTo);
}
