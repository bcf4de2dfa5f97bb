package com.example.ytqcwork.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

/**
 * The check_table_01 counterparts of ProjectData.upJudge/upFirstJudge, and the photo update,
 * for the screens that work on check_table_01 (ProjectServiceActivity, SpecialFragment).
 */
public class ProjectCheckData {
    private static final String TAG = "YT**ProjectCheckData";

    /**
     * Writes the bundle's judge to second_judge and first_judge of every row of the main_item.
     * There is no position condition: the special-function rows (position "特殊功能") are
     * updated through their main_item alone.
     */
    public static void upJudge(Context context, Bundle bundle) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String main_item = bundle.getString("main_item");
        String judge = bundle.getString("judge");
        LogModel.i(TAG, "upJudge:" + main_item + "," + judge);
        String check_time = FormatModel.dataFormat(0);
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table_01' set second_judge=?,first_judge=?,check_time=? where mfg=? and pre_date=? and kind=? and main_item=?";
            sql.execSQL(sql_up, new String[]{judge, judge, check_time, mfg, pre_date, kind, main_item});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Writes only first_judge (second_judge is left as it is) on the rows of the main_item.
     */
    public static void upFirstJudge(Context context, Bundle bundle) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String main_item = bundle.getString("main_item");
        String judge = bundle.getString("judge");
        LogModel.i(TAG, "upFirstJudge:" + main_item + "," + judge);
        String check_time = FormatModel.dataFormat(0);
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table_01' set first_judge=?,check_time=? where mfg=? and pre_date=? and kind=? and main_item=?";
            sql.execSQL(sql_up, new String[]{judge, check_time, mfg, pre_date, kind, main_item});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Stores save_path as photo1 (photo_position "01") or photo2 ("02") of the row bad_coder:
     * PartCheckData.upPhoto, which works on check_table_01 too.
     */
    public static void upPhoto(Context context, Bundle bundle) throws Exception {
        PartCheckData.upPhoto(context, bundle);
    }
}
