/*
 * Manages the SQLite file named YTConstants.FILE_DATABASE plus qcData and shares one writable
 * connection across callers. getDBHelper lazily builds a single instance. openLink and closeLink
 * hand out and release the same SQLiteDatabase under the instance lock, and a counter decides when
 * the file is really closed. The schema comes from DnDbModel, and a version change wipes and
 * rebuilds the tables it lists.
 */
package com.example.ytqcwork.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.models.LogModel;

import java.util.concurrent.atomic.AtomicInteger;

public class DnDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "YT##DnDbHelper";
    private static final String DATABASE_NAME = YTConstants.FILE_DATABASE + "qcData";
    private static final int DATABASE_VERSION = 4;

    /**
     * The field is volatile so the double-checked lock in getDBHelper publishes a fully built
     * instance to other threads.
     */
    private static volatile DnDbHelper helper = null;
    private SQLiteDatabase sql;
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private DnDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DnDbHelper getDBHelper(Context context) {
        if (helper == null) {
            synchronized (DnDbHelper.class) {
                if (helper == null)
                    helper = new DnDbHelper(context);
            }
        }
        return helper;
    }

    public synchronized SQLiteDatabase openLink() {
        LogModel.i(TAG, "open:" + mOpenCounter.get());
        // The database is fetched only when no link is counted, so later opens reuse sql. With
        // dbDebug the counter tracks nesting, so two opens give 2. Without it the counter is
        // pinned at 1, so one closeLink ends every outstanding link.
        if (mOpenCounter.get() == 0) sql = helper.getWritableDatabase();
        if (YTConstants.dbDebug)
            mOpenCounter.incrementAndGet();
        else
            mOpenCounter.set(1);
        return sql;
    }

    public synchronized void closeLink() {
        LogModel.i(TAG, "close:" + mOpenCounter.get());
        // Only the last counted link closes the file: with dbDebug, a close at 2 just drops to 1,
        // and the next close closes it.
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
        new DnDbModel(db).createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops each table named in DnDbModel.tabs and recreates the schema, so
        // stored rows are lost.
        dropDB(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropDB(db);
        onCreate(db);
    }

    public void dropDB(SQLiteDatabase db) {
        try {
            for (String tab : DnDbModel.tabs) {
                db.execSQL("drop table if exists '" + tab + "'");
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
        }
    }

    public void deleteDB(SQLiteDatabase db) {
        try {
            for (String tab : DnDbModel.tabs) {
                LogModel.i(TAG, "tab:" + tab);
                // An SQLException ends the loop at the failing table; tables before it stay
                // emptied.
                db.execSQL("delete from'" + tab + "'");
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
        }
    }
}
