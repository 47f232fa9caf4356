/*
 * Counts the rows of a local table for the tests, opening and closing the base on each call so no
 * connection stays open between checks.
 */
package com.ixronia.registro;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/** Reads the local base for the tests. */
class Pruebas {

    static long filas(Context context, String tabla) {
        SQLiteDatabase db = new AdminSQLiteOpenHelper(context, "administracion", null, 1).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, tabla);
        } finally {
            db.close();
        }
    }
}
