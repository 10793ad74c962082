/*
 * Defines the authority, path and column names shared by the provider and the database helper,
 * plus builders for the URIs that clients use. The table name equals the updates path segment.
 * Each per-component builder appends one name segment, so its URI matches the provider's
 * single-row pattern and selects the row whose name column holds that value.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import android.net.Uri;

public final class UpdatesProviderContract {

    public static final String CONTENT_AUTHORITY = "tv.sybedor.smotreshka_launcher.updates_provider";
    public static final String PATH_UPDATES = "updates";
    public static final String SETTINGS_NAME = "settings";
    public static final String MEDIAAPP_NAME = "mediaapp";
    public static final String LAUNCHER_NAME = "launcher";
    public static final String FIRMWARE_NAME = "firmware";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final class UpdatesEntry {
        public static final String TABLE_NAME = PATH_UPDATES;
        public static final String COL_NAME = "name";
        public static final String COL_CUR_VERSION = "cur_version";
        public static final String COL_NEW_VERSION = "new_version";
        public static final String COL_HAS_UPDATES = "has_updates";
    }

    public static Uri baseUri() {
        return BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_UPDATES)
                .build();
    }

    /**
     * Gives .../updates/settings, reaching the row whose name is "settings"; the next three
     * builders follow the same pattern.
     */
    public static Uri settingsUri() {
        return BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(SETTINGS_NAME)
                .build();
    }

    public static Uri mediaAppUri() {
        return BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(MEDIAAPP_NAME)
                .build();
    }

    public static Uri launcherUri() {
        return BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(LAUNCHER_NAME)
                .build();
    }

    public static Uri firmwareUri() {
        return BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_UPDATES)
                .appendPath(FIRMWARE_NAME)
                .build();
    }
}
