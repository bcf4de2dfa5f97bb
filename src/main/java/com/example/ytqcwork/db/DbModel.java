/*
 * Writes every row of the qc_plan table into one log message. It borrows the shared connection
 * from DnDbHelper and writes each row as name:value pairs ending in a newline. It releases the
 * link in a finally block before logging.
 */
package com.example.ytqcwork.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.ytqcwork.models.LogModel;

public class DbModel {
    private static final String TAG = "YT**DbModel";

    public static void logPlanTable(Context context){
        String sql = "select * from qc_plan";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        try {
            db = DnDbHelper.getDBHelper(context).openLink();
            cursor = db.rawQuery(sql, new String[]{});
            int columns = cursor.getColumnCount();//获取总栏数
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns; i++) {
                    // A NULL cell shows as the text null, because StringBuilder appends a null
                    // String that way.
                    sb.append(cursor.getColumnName(i)).append(":").append(cursor.getString(i)).append(",");
                }
                sb.append("\n");
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            DnDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, sb.toString());

    }

}
