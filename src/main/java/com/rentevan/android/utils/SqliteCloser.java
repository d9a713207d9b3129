/*
 * Marks a transaction on a database as successful, ends it and closes the database, optionally
 * closing a cursor first.
 */
package com.rentevan.android.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqliteCloser {

    public static void endTransactionAndClose(SQLiteDatabase DB ) {
        // Commits unconditionally, so the caller must have begun the transaction.
        DB.setTransactionSuccessful();
        DB.endTransaction();
        DB.close();
    }

    public static void closeCursorAndDatabase(SQLiteDatabase DB, Cursor cursor) {
        cursor.close();
        DB.setTransactionSuccessful();
        DB.endTransaction();
        DB.close();
    }

}
