/*
 * Opens the writable database through the parent class and records whether the most recent attempt
 * failed because the database was locked. Callers that catch the rethrown exception can then ask
 * isDbLocked for the reason. Subclasses still have to supply SQLiteOpenHelper's abstract onCreate
 * and onUpgrade.
 */
package com.co.aldefen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 書き込み用に開けなかった理由がDBのロックだったかを覚えておくSQLiteOpenHelper
 */
public abstract class MySQLiteOpenHelper extends SQLiteOpenHelper {

    private boolean isDbLocked = false;

    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            // A success clears the flag, so it describes only the latest attempt.
            isDbLocked = false;
            return db;
        } catch (SQLiteDatabaseLockedException e) {
            isDbLocked = true;
            // The exception is rethrown rather than swallowed. Any other exception passes through
            // without touching the flag, which can then still report an earlier lock.
            throw e;
        }
    }

    /**
     * 直前のgetWritableDatabaseがDBのロックで失敗したか
     */
    public boolean isDbLocked() {
        return isDbLocked;
    }
}
