/*
 * Creates the SQLite file behind the updates provider: one table keyed by component name, with
 * current and new version text and an integer has-updates flag. The table is built when a handle
 * is first opened on a file that does not yet exist.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.UpdatesEntry;

public class UpdatesDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "updates.db";

    public UpdatesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // name is the primary key, so each component has at most one row; has_updates reads 0 when
        // a row does not supply it.
        final String SQL_CREATE_UPDATES_TABLE = String.format(
                "CREATE TABLE %s (" +
                        "%s TEXT PRIMARY KEY, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER DEFAULT 0 " +
                        ");",
                UpdatesEntry.TABLE_NAME,
                UpdatesEntry.COL_NAME,
                UpdatesEntry.COL_CUR_VERSION,
                UpdatesEntry.COL_NEW_VERSION,
                UpdatesEntry.COL_HAS_UPDATES
        );
        sqLiteDatabase.execSQL(SQL_CREATE_UPDATES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Raising DATABASE_VERSION drops and rebuilds the table empty, discarding every stored
        // row.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UpdatesEntry.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
}
