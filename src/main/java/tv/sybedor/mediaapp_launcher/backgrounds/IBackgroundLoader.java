/*
 * Contract for fetching a URL's bytes and for downloading listed images into a local path.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import java.util.List;

public interface IBackgroundLoader {
    boolean downloadBackgrounds(String targetLocalPath, String baseUrl,
                                List<ImgForDownloading> downloadedList);

    byte[] loadData(String url);
}
