/*
 * Opens the SQLite file lanrevan_trans.db through SQLiteOpenHelper and creates its one table of
 * transaction records on first use. Each row carries an autoincrement _id and an uploadflag
 * column. A version change drops the table and creates it again, so any stored rows are lost.
 */
package com.lanrevan.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind TransRecordStore: one table, transRecord.
 */
public class TransRecordDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "lanrevan_trans.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which discards
     * every stored record.
     */
    private static final int DB_VERSION = 1;

    public TransRecordDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE transRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " transactionId TEXT, desc TEXT, productId TEXT, promotinId TEXT, imsi TEXT,"
                + " imei TEXT, timestamp TEXT, sdkVersion TEXT, romVersion INTEGER, payType TEXT,"
                + " uploadflag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS transRecord");
        onCreate(db);
    }
}
