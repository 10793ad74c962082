/*
 * Constants for addressing the media app's content provider: the base URI and the path segments
 * for user and launcher data.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

import android.net.Uri;

public class ProviderContract {

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://tv.n3_stb.mediaapp_provider");

    /**
     * Same authority string as the one inside BASE_CONTENT_URI.
     */
    public static final String CONTENT_AUTHORITY = "tv.n3_stb.mediaapp_provider";

    public static final String PATH_USER_DATA = "user";
    public static final String PATH_LAUNCHER_DATA = "launcher";
}
