/*
 * Exposes the updates table to other components through content URIs. A static UriMatcher maps the
 * bare updates path to whole-table operations, and a path with one more segment to the single row
 * whose name equals that segment. Each operation takes a handle from the helper created in
 * onCreate and runs the matching SQLite call. Writes that changed at least one row then notify
 * observers of the request URI. URIs matching neither pattern raise UnsupportedOperationException.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.CONTENT_AUTHORITY;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.PATH_UPDATES;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.UpdatesEntry;

public class UpdatesProvider extends ContentProvider {

    private static final String TAG = UpdatesProvider.class.getName();

    private final LogCallback logger = message -> Log.d(TAG, message);

    private static final UriMatcher uriMatcher = buildUriMatcher();
    private static final int ALL_UPDATES = 1;
    private static final int UPDATE = 2;

    private UpdatesDbHelper dbHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(CONTENT_AUTHORITY, PATH_UPDATES, ALL_UPDATES);
        // The * wildcard matches exactly one segment: updates/firmware gives UPDATE, while
        // updates/a/b matches nothing.
        matcher.addURI(CONTENT_AUTHORITY, PATH_UPDATES + "/*", UPDATE);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database file is opened on the first get...Database
        // call inside an operation.
        dbHelper = new UpdatesDbHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.onLog("delete function");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;
        switch (uriMatcher.match(uri)) {
            case ALL_UPDATES:
                rowsDeleted = db.delete(
                        UpdatesEntry.TABLE_NAME,
                        null,
                        null
                );
                break;
            // The last path segment is bound as a parameter against name, so .../updates/launcher
            // deletes only the launcher row; the caller's selection and arguments are not used.
            case UPDATE:
                rowsDeleted = db.delete(
                        UpdatesEntry.TABLE_NAME,
                        UpdatesEntry.COL_NAME + "=?",
                        new String[]{uri.getLastPathSegment()}
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are told only when a row was removed, and getContext() is checked because a
        // provider's context can be null.
        if (rowsDeleted > 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        logger.onLog("insert function");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long _id;
        Uri resultUri;
        switch (uriMatcher.match(uri)) {
            case ALL_UPDATES:
                // replace inserts, or overwrites the row when one with the same name already
                // exists, so inserting the launcher row twice leaves one row. It returns the new
                // row id, or -1 on failure.
                _id = db.replace(
                        UpdatesEntry.TABLE_NAME,
                        null,
                        contentValues
                );
                resultUri = null;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // A -1 from a failed replace skips the change notification.
        if (_id > 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.onLog("query function");
        // The cursor is returned open; closing it is the caller's job.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor resultCursor;
        switch (uriMatcher.match(uri)) {
            case ALL_UPDATES:
                resultCursor = db.query(
                        UpdatesEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case UPDATE:
                // The name binding replaces the caller's selection here, while projection and
                // sortOrder still apply.
                resultCursor = db.query(
                        UpdatesEntry.TABLE_NAME,
                        projection,
                        UpdatesEntry.COL_NAME + "=?",
                        new String[]{uri.getLastPathSegment()},
                        null,
                        null,
                        sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return resultCursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.onLog("update function");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated;
        switch (uriMatcher.match(uri)) {
            case ALL_UPDATES:
                // A null selection updates every row.
                rowsUpdated = db.update(
                        UpdatesEntry.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs
                );
                break;
            case UPDATE:
                // If no row has the name in the last segment, rowsUpdated is 0 and no notification
                // is sent.
                rowsUpdated = db.update(
                        UpdatesEntry.TABLE_NAME,
                        values,
                        UpdatesEntry.COL_NAME + "=?",
                        new String[]{uri.getLastPathSegment()}
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (rowsUpdated > 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return rowsUpdated;
    }
}
