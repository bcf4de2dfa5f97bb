/*
 * Reads and updates the remedy rows in spe_main of the upload database, and sets a score flag in
 * up_check_item. Rows are matched by mfg, kind, pre_date and code, so an update touches every row
 * of the plan that carries that code. A code with no row changes nothing and raises no error.
 * Every method opens its own UpDbHelper link and closes it in finally. upState and upPhoto log and
 * swallow errors, while getList, setResult and upUnit let them reach the caller. Each spe_main
 * update also stamps check_time from FormatModel.dataFormat(0).
 */
package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.RemedyProjectEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Remedy rows (spe_main) of one plan for RemedyProject12Fragment. The rows are created by
 * ElevatorData.saveRemedy; a row is keyed by mfg, kind, pre_date and code.
 */
public class RemedyData {

    private static final String TAG = "YT**RemedyData";

    /**
     * All spe_main rows of the plan (mfg, pre_date, kind), in _id order; empty when none.
     */
    public static List<RemedyProjectEntity> getList(Context context, Bundle bundle) {
        List<RemedyProjectEntity> list = new ArrayList<>();
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        // cr_up stays null if openLink or rawQuery throws, which the finally block checks before
        // closing.
        Cursor cr_up = null;
        try {
            SQLiteDatabase sql_up = UpDbHelper.getDBHelper(context).openLink();
            String sql_cr = "select * from 'spe_main' where mfg=? and pre_date=? and kind=? order by _id";
            cr_up = sql_up.rawQuery(sql_cr, new String[]{mfg, pre_date, kind});
            LogModel.i(TAG, "cursor:" + cr_up.getCount());
            // Column indexes are resolved once, and only when at least one row exists, then reused
            // for every row in the loop.
            if (cr_up.getCount() > 0) {
                int index_flag = cr_up.getColumnIndex("flag");
                int index_code = cr_up.getColumnIndex("code");
                int index_content = cr_up.getColumnIndex("content");
                int index_state = cr_up.getColumnIndex("state");
                int index_unit = cr_up.getColumnIndex("unit");
                int index_grade = cr_up.getColumnIndex("grade");
                int index_bad_code = cr_up.getColumnIndex("bad_code");
                int index_photo1 = cr_up.getColumnIndex("photo1");
                int index_photo2 = cr_up.getColumnIndex("photo2");
                int index_remark = cr_up.getColumnIndex("remark");
                while (cr_up.moveToNext()) {
                    RemedyProjectEntity entity = new RemedyProjectEntity();
                    entity.setFlag(cr_up.getString(index_flag));
                    entity.setCode(cr_up.getString(index_code));
                    entity.setContent(cr_up.getString(index_content));
                    entity.setState(cr_up.getString(index_state));
                    entity.setUnit(cr_up.getString(index_unit));
                    entity.setGrade(cr_up.getString(index_grade));
                    entity.setBad_code(cr_up.getString(index_bad_code));
                    entity.setPhoto1(cr_up.getString(index_photo1));
                    entity.setPhoto2(cr_up.getString(index_photo2));
                    entity.setRemark(cr_up.getString(index_remark));
                    list.add(entity);
                }
            }
        } finally {
            // This runs even when the query throws, and the cursor is closed before the link.
            if (cr_up != null) cr_up.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Marks the up_check_item row named by "title" as checked with score 0.
     */
    public static void setResult(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        // The bundle key is "title", not "check_item". Its value must equal
        // up_check_item.check_item exactly for a row to change.
        String check_item = bundle.getString("title");
        // score is always 0 here and is bound as an int through the Object[] form of execSQL,
        // while is_check becomes "Y". Unlike the spe_main updates, check_time is not touched.
        int score = 0;
        try {
            SQLiteDatabase sql_up = UpDbHelper.getDBHelper(context).openLink();
            String sql_up_update = "update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            // There is no catch, so a failed update reaches the caller after the link is closed.
            sql_up.execSQL(sql_up_update, new Object[]{score, "Y", mfg, pre_date, kind, check_item});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Sets state of the row "code". Called from a popup's dismiss listener on the UI thread, so
     * errors are only logged.
     */
    public static void upState(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String code = bundle.getString("code");
        String state = bundle.getString("state");
        // check_time is computed before the link opens and is written together with state in one
        // statement.
        String check_time = FormatModel.dataFormat(0);
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'spe_main' set state=?,check_time=? where mfg=? and kind=? and pre_date=? and code=?";
            sql.execSQL(sql_up, new String[]{state, check_time, mfg, kind, pre_date, code});
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Sets the duty unit (bundle key "unit") of the row "code".
     */
    public static void upUnit(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String code = bundle.getString("code");
        String unit = bundle.getString("unit");
        String check_time = FormatModel.dataFormat(0);
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'spe_main' set unit=?,check_time=? where mfg=? and kind=? and pre_date=? and code=?";
            // There is no catch here: an exception reaches the caller after the finally block
            // closes the link.
            sql.execSQL(sql_up, new String[]{unit, check_time, mfg, kind, pre_date, code});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Stores save_path as photo1 (photo_position "01") or photo2 ("02") of the row "code". Called
     * from onActivityResult without a try, so errors are only logged.
     */
    public static void upPhoto(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String code = bundle.getString("code");
        String photo_position = bundle.getString("photo_position");
        String save_path = bundle.getString("save_path");
        String check_time = FormatModel.dataFormat(0);
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // Two separate checks on photo_position: "01" writes photo1 and "02" writes photo2.
            // Any other value, null included, writes nothing but still opens and closes the link.
            // Example: "02" with save_path P sets photo2 to P and refreshes check_time.
            if ("01".equals(photo_position)) {
                String sql_up = "update 'spe_main' set photo1=?,check_time=? where mfg=? and kind=? and pre_date=? and code=?";
                sql.execSQL(sql_up, new String[]{save_path, check_time, mfg, kind, pre_date, code});
            }
            if ("02".equals(photo_position)) {
                String sql_up = "update 'spe_main' set photo2=?,check_time=? where mfg=? and kind=? and pre_date=? and code=?";
                sql.execSQL(sql_up, new String[]{save_path, check_time, mfg, kind, pre_date, code});
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }
}
