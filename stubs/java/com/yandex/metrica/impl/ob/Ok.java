// Stand-in for the AppMetrica SDK's internal database migration base class that the project's ll extends.
package com.yandex.metrica.impl.ob;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public abstract class Ok {
    public abstract void a(SQLiteDatabase db) throws SQLException;
}
