/*
 * Schema upgrade step that creates a preferences key/value table unless it exists, then adds an
 * integer custom_type column to reports.
 */
package com.yandex.metrica.impl.ob;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class ll extends Ok {
    @Override
    public void a(SQLiteDatabase db) throws SQLException {
        String createPreferences = "CREATE TABLE IF NOT EXISTS preferences (key TEXT PRIMARY KEY,value TEXT,type INTEGER)";
        db.execSQL(createPreferences);

        // Rows already in reports read 0 in the new column through the DEFAULT clause.
        db.execSQL("ALTER TABLE " + "reports" + " ADD COLUMN " + "custom_type" + " INTEGER DEFAULT 0");
    }
}
