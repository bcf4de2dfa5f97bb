/*
 * Manages a second SQLite file, qcUpData, with the same lazily built single instance and counted
 * openLink/closeLink pairing as DnDbHelper. Its schema comes from UpDbModel. On a version change
 * it drops only a table named up_plan and reruns createTable, so the other tables and their rows
 * carry over.
 */
package com.example.ytqcwork.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.models.LogModel;

import java.util.concurrent.atomic.AtomicInteger;

public class UpDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "YT##UpDbHelper";
    private static final String DATABASE_NAME = YTConstants.FILE_DATABASE + "qcUpData";
    private static final int DATABASE_VERSION = 3;

    private static volatile UpDbHelper helper = null;
    private SQLiteDatabase sql;
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private UpDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static UpDbHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (UpDbHelper.class) {
                if (helper == null)
                    helper = new UpDbHelper(context);
            }
        }
        return helper;
    }

    public synchronized SQLiteDatabase openLink() {
        LogModel.i(TAG, "open:" + mOpenCounter.get());
        // getWritableDatabase runs only when the counter is 0. Without dbDebug the counter is
        // forced to 1 instead of counting nested opens.
        if (mOpenCounter.get() == 0) sql = helper.getWritableDatabase();
        if (YTConstants.dbDebug)
            mOpenCounter.incrementAndGet();
        else
            mOpenCounter.set(1);
        return sql;
    }

    public synchronized void closeLink() {
        LogModel.i(TAG, "close:" + mOpenCounter.get());
        if (mOpenCounter.get() == 1) {
            if (sql != null && sql.isOpen()) sql.close();
        }
        // A closeLink without an open link (openLink threw) leaves the counter at 0.
        if (YTConstants.dbDebug && mOpenCounter.get() > 0)
            mOpenCounter.decrementAndGet();
        else
            mOpenCounter.set(0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new UpDbModel(db).createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // createTable uses IF NOT EXISTS throughout, so tables already present keep their old
        // columns after an upgrade. Only up_plan is removed first.
        String up_plan = "DROP TABLE IF EXISTS up_plan";
        db.execSQL(up_plan);
        new UpDbModel(db).createTable();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same path as an upgrade, which also replaces SQLiteOpenHelper's
        // default downgrade behaviour of throwing.
        String up_plan = "DROP TABLE IF EXISTS up_plan";
        db.execSQL(up_plan);
        new UpDbModel(db).createTable();
    }

}
