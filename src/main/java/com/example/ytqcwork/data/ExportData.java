/*
 * Exports one plan's rows judged "N" as a CSV file. Both tables are queried with the same mfg,
 * pre_date and kind, and each row's COLUMNS values are appended to an in-memory body while the
 * database is open. The link is closed before any file work, and a file is created only when at
 * least one row was found. The file gets a fixed header line followed by the body.
 */
package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * 不良项输出: writes the rows judged "N" (the ones BadShowFragment lists, from check_table_01 and
 * then check_table_add) into a CSV file under FILE_EXPORT.
 */
public class ExportData {
    private static final String TAG = "YT**ExportData";

    /**
     * The order of these nine columns must match the nine titles of the header line written below,
     * position by position, and each name must exist in both tables.
     */
    private static final String[] COLUMNS = {"main_item", "bad_coder", "bad_item", "data", "data_unit",
            "second_judge", "duty_unit", "duty_grade", "remark"};

    /**
     * @return the file FILE_EXPORT + <mfg>_<yyyyMMddHHmmss>.csv, or null when the unit has no row
     * judged "N" (no file is written then)
     */
    public static File exportBadItems(Context context, Bundle bundle) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        StringBuilder builder = new StringBuilder();
        int rows = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String[] sels = {
                    "select * from 'check_table_01' where mfg=? and pre_date=? and kind=? and second_judge=? order by order_main, order_sub, bad_coder",
                    "select * from 'check_table_add' where mfg=? and pre_date=? and kind=? and second_judge=? order by main_item, bad_coder"};
            for (String sel : sels) {
                // cursor is reused for each table. It is closed and nulled after each pass, so
                // finally only closes one left open by an exception.
                cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind, "N"});
                while (cursor.moveToNext()) {
                    for (int i = 0; i < COLUMNS.length; i++) {
                        String value = cursor.getString(cursor.getColumnIndex(COLUMNS[i]));
                        // No separator comes before the first field, so a row such as A,B,C has no
                        // leading comma.
                        builder.append(i == 0 ? "" : ",").append(quote(value));
                    }
                    // Rows end in CRLF, like the header line.
                    builder.append("\r\n");
                    rows++;
                }
                cursor.close();
                cursor = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "rows:" + rows);
        // No rows means no file and no folder change; the caller gets null.
        if (rows == 0) {
            return null;
        }

        File dir = new File(YTConstants.FILE_EXPORT);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        File file = new File(dir, mfg + "_" + FormatModel.dataFormat(10) + ".csv");
        // The charset is given explicitly, so the Chinese header and values are always written as
        // UTF-8, whatever the device default.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            writer.write("主项,不良代码,不良内容,数据,单位,判定,责任单位,责任等级,备注\r\n");
            writer.write(builder.toString());
        } finally {
            // Closing in finally also flushes the writer when a write fails.
            writer.close();
        }
        LogModel.i(TAG, "export:" + file.getPath());
        return file;
    }

    /**
     * A CSV field: null as empty, quoted when it holds a comma, quote or line break (duty_unit
     * holds "11,16").
     */
    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        // For example, 11,16 becomes "11,16", and a"b becomes "a""b" because each inner quote is
        // doubled inside the surrounding quotes.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
