/*
 * Static helpers that read and update inspection records in the SQLite tables check_table,
 * check_table_01 and up_check_item for one mfg, pre_date and kind, taken from a Bundle together
 * with other filter keys. Every method opens the connection through UpDbHelper.openLink, runs SQL
 * with bound parameters and calls closeLink in a finally block, so each call stands alone and
 * shares no state with the others. getListMain and getListChild turn check_table rows into parent
 * and child entities for display. upJudge, upFirstJudge and deleteTab write to or remove from that
 * same table. getEntity reads one row of check_table_01, and judgeResult checks every row of that
 * table for a position before it marks the inspected item as checked in up_check_item.
 */
package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

public class ProjectData {
    /**
     * Log tag passed to every LogModel call in this class.
     */
    private static final String TAG = "YT**ProjectData";

    /**
     * 根据项目查询数据库
     */
    public static List<ProjectParentEntity> getListMain(Context context, Bundle bundle) {
        // Builds the result in two passes: first the distinct main_item values for this mfg,
        // pre_date, kind and position (the part key), then one query per main_item that collects
        // its rows as children. For example, rows with main_item A, A, B give two parents, A with
        // two children and B with one.
        String part = bundle.getString("part");
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        List<ProjectParentEntity> list = new ArrayList<>();
        SQLiteDatabase sql;
        Cursor cr_item = null;
        Cursor cursor = null;
        try {
            // No catch block here, so any SQL error reaches the caller, but only after the finally
            // block has closed both cursors and the link.
            sql = UpDbHelper.getDBHelper(context).openLink();
            String select_main = "select distinct main_item from 'check_table' where  mfg = ? and pre_date=? and kind=? and position = ?  order by order_main, order_sub";
            cr_item = sql.rawQuery(select_main, new String[]{mfg, pre_date, kind, part});
            LogModel.i(TAG, "cr_item:" + cr_item.getCount());
            List<String> listMain = new ArrayList<>();
            // When nothing matches, listMain stays empty, the loop below never runs and an empty
            // list is returned.
            if (cr_item.getCount() > 0) {
                int index_main_item = cr_item.getColumnIndex("main_item");
                while (cr_item.moveToNext()) {
                    String main_item = cr_item.getString(index_main_item);
                    listMain.add(main_item);
                }
            }
            for (int i = 0; i < listMain.size(); i++) {
                String main_item = listMain.get(i);
                // Closes the previous main_item's cursor before the variable is reassigned, so
                // only one child cursor is open at a time. The last one is closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                // Uses the same filters as the distinct query plus main_item, so each child list
                // holds exactly the rows of one parent group.
                String select_child = "select *  from 'check_table' where  mfg = ? and pre_date=?and kind=? and position = ?  and  main_item = ?   order by order_main, order_sub";
                cursor = sql.rawQuery(select_child, new String[]{mfg, pre_date, kind, part, main_item});
                // A main_item whose second query returns no rows adds no parent, so no parent has
                // an empty child list.
                if (cursor.getCount() > 0) {
                    int index_bad_coder = cursor.getColumnIndex("bad_coder");
                    int index_bad_item = cursor.getColumnIndex("bad_item");
                    int index_data = cursor.getColumnIndex("data");
                    int index_data_unit = cursor.getColumnIndex("data_unit");
                    int index_second_judge = cursor.getColumnIndex("second_judge");
                    int index_duty_unit = cursor.getColumnIndex("duty_unit");
                    int index_duty_grade = cursor.getColumnIndex("duty_grade");
                    int index_remark = cursor.getColumnIndex("remark");
                    int index_photo1 = cursor.getColumnIndex("photo1");
                    int index_photo2 = cursor.getColumnIndex("photo2");
                    int index_main_item = cursor.getColumnIndex("main_item");
                    int index_first_judge = cursor.getColumnIndex("first_judge");

                    List<ProjectChildEntity> childEntityList = new ArrayList<>();
                    // Overwritten on every row, so the parent keeps the first_judge of the last
                    // row in order_main, order_sub order. For example, rows with Y then N give the
                    // parent N.
                    String first_judge = "";
                    while (cursor.moveToNext()) {
                        first_judge = cursor.getString(index_first_judge);
                        ProjectChildEntity childEntity = new ProjectChildEntity();
                        // Each child built here starts with color_flag 1. getListChild does the
                        // same.
                        childEntity.setColor_flag(1);
                        childEntity.setBad_coder(cursor.getString(index_bad_coder));
                        childEntity.setBad_item(cursor.getString(index_bad_item));
                        childEntity.setData(cursor.getString(index_data));
                        String data_unit = cursor.getString(index_data_unit);
                        // String concatenation turns a null data_unit into the text "null".
                        // getListChild passes the raw value instead, so there null stays null.
                        childEntity.setParam("" + data_unit);
                        childEntity.setSecond_judge(cursor.getString(index_second_judge));
                        childEntity.setDuty_unit(cursor.getString(index_duty_unit));
                        childEntity.setDuty_grade(cursor.getString(index_duty_grade));
                        childEntity.setRemark(cursor.getString(index_remark));
                        childEntity.setPhoto1(cursor.getString(index_photo1));
                        childEntity.setPhoto2(cursor.getString(index_photo2));
                        childEntityList.add(childEntity);
                    }
                    ProjectParentEntity entity = new ProjectParentEntity();
                    entity.setMain_item(main_item);
                    entity.setFirst_judge(first_judge);
                    entity.setChildEntityList(childEntityList);
                    list.add(entity);
                }
            }

        } finally {
            // Each resource is checked and closed on its own, and closeLink runs even if closing a
            // cursor fails.
            if (cr_item != null) {
                cr_item.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        // Runs after the finally block, so it is skipped when the query throws.
        LogModel.i(TAG, "list.size():" + list.size());
        return list;
    }

    /**
     * Returns the check_table rows of one main_item as a flat list. There is no position filter,
     * so rows from every position with that main_item are included.
     */
    public static List<ProjectChildEntity> getListChild(Context context, Bundle bundle) {


        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String main_item = bundle.getString("main_item");
        List<ProjectChildEntity> childEntityList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase upSql = UpDbHelper.getDBHelper(context).openLink();

            // The order_main, order_sub ordering matches getListMain, so children come out in the
            // same sequence.
            String select_child = "select *  from 'check_table' where  mfg = ? and pre_date=? and kind = ? and  main_item = ?  order by order_main, order_sub";
            cursor = upSql.rawQuery(select_child, new String[]{mfg, pre_date, kind, main_item});
            if (cursor.getCount() > 0) {
                int index_bad_coder = cursor.getColumnIndex("bad_coder");
                int index_bad_item = cursor.getColumnIndex("bad_item");
                int index_data = cursor.getColumnIndex("data");
                int index_data_unit = cursor.getColumnIndex("data_unit");
                int index_second_judge = cursor.getColumnIndex("second_judge");
                int index_duty_unit = cursor.getColumnIndex("duty_unit");
                int index_duty_grade = cursor.getColumnIndex("duty_grade");
                int index_remark = cursor.getColumnIndex("remark");
                int index_photo1 = cursor.getColumnIndex("photo1");
                int index_photo2 = cursor.getColumnIndex("photo2");

                while (cursor.moveToNext()) {
                    ProjectChildEntity childEntity = new ProjectChildEntity();
                    childEntity.setColor_flag(1);
                    childEntity.setBad_coder(cursor.getString(index_bad_coder));
                    childEntity.setBad_item(cursor.getString(index_bad_item));
                    childEntity.setData(cursor.getString(index_data));
                    childEntity.setParam(cursor.getString(index_data_unit));
                    childEntity.setSecond_judge(cursor.getString(index_second_judge));
                    childEntity.setDuty_unit(cursor.getString(index_duty_unit));
                    // Logs duty_unit once per row, which helps trace which responsible unit was
                    // read.
                    LogModel.i(TAG, "(duty_unit)" + cursor.getString(index_duty_unit));
                    childEntity.setDuty_grade(cursor.getString(index_duty_grade));
                    childEntity.setRemark(cursor.getString(index_remark));
                    childEntity.setPhoto1(cursor.getString(index_photo1));
                    childEntity.setPhoto2(cursor.getString(index_photo2));
                    childEntityList.add(childEntity);
                }
            }
        } catch (Exception e) {
            // Unlike getListMain, errors are only logged here. The caller gets whatever children
            // were collected before the failure, possibly an empty list.
            LogModel.printLog(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }

        LogModel.i(TAG, "childEntityList.size():" + childEntityList.size());
        return childEntityList;
    }

    /**
     * Writes the same judge value into both second_judge and first_judge, and stamps check_time,
     * on every row of one main_item at one position. If no row matches, the update changes nothing
     * and no error is raised.
     */
    public static void upJudge(Context context, Bundle bundle) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String main_item = bundle.getString("main_item");
        String part = bundle.getString("part");
        String judge = bundle.getString("judge");
        // The timestamp is computed before the link opens, so every updated row gets the same
        // check_time.
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table' set second_judge=?,first_judge=?,check_time=? where mfg=?  and pre_date=? and kind=? and main_item=? and position=?";
            // Bind values follow the placeholders: judge twice for the two judge columns,
            // check_time, then the five filter values.
            sql.execSQL(sql_up, new String[]{judge, judge, check_time, mfg, pre_date, kind, main_item, part});

        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Sets only first_judge and check_time, and leaves second_judge as it is. There is no position
     * filter, so rows of this main_item at every position are updated.
     */
    public static void upFirstJudge(Context context, Bundle bundle) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String main_item = bundle.getString("main_item");
        String judge = bundle.getString("judge");
        LogModel.i(TAG, "upFirstJudge:" + judge);
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            // Six placeholders in total: judge, check_time, then mfg, pre_date, kind and
            // main_item, matching the array below.
            String sql_up = "update 'check_table' set first_judge=?,check_time=? where mfg=?  and pre_date=? and kind=? and main_item=?";
            sql.execSQL(sql_up, new String[]{judge, check_time, mfg, pre_date, kind, main_item});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }


    /**
     * Removes every check_table row for this mfg, pre_date and kind across all positions and main
     * items. Exceptions are not caught here and reach the caller after closeLink.
     */
    public static void deleteTab(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");

        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "delete  from 'check_table'where mfg=?  and pre_date=? and kind=? ";
            sql.execSQL(sql_up, new String[]{mfg, pre_date, kind});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }

    }

    /**
     * Looks up one check_table_01 row by bad_coder, read from the Bundle key bad_code. The result
     * is never null: with no match, the blank CheckItemEntity created here is returned.
     */
    public static CheckItemEntity getEntity(Context context, Bundle bundle) {
        CheckItemEntity entity = new CheckItemEntity();
        Cursor cursor = null;
        try {
            SQLiteDatabase up = UpDbHelper.getDBHelper(context).openLink();
            String mfg = bundle.getString("mfg");
            String pre_date = bundle.getString("pre_date");
            String kind = bundle.getString("kind");
            String bad_code = bundle.getString("bad_code");
            String sql_up = "select * from 'check_table_01' where mfg=? and kind=? and pre_date=? and bad_coder=?";
            // The bound order is mfg, kind, pre_date, which differs from the other methods but
            // matches this query's placeholder order.
            cursor = up.rawQuery(sql_up, new String[]{mfg, kind, pre_date, bad_code});
            LogModel.i(TAG, "cursor.getCount():" + cursor.getCount());
            if (cursor.getCount() > 0) {
                int index_bad_coder = cursor.getColumnIndex("bad_coder");
                int index_bad_item = cursor.getColumnIndex("bad_item");
                int index_data = cursor.getColumnIndex("data");
                int index_data_unit = cursor.getColumnIndex("data_unit");
                int index_second_judge = cursor.getColumnIndex("second_judge");
                int index_duty_unit = cursor.getColumnIndex("duty_unit");
                int index_duty_grade = cursor.getColumnIndex("duty_grade");
                int index_remark = cursor.getColumnIndex("remark");
                int index_photo1 = cursor.getColumnIndex("photo1");
                int index_photo2 = cursor.getColumnIndex("photo2");
                int index_main_item = cursor.getColumnIndex("main_item");
                int index_flag = cursor.getColumnIndex("flag");
                // Only the first row is read, so if several rows share the same keys, the rest are
                // ignored.
                if (cursor.moveToFirst()) {
                    entity = new CheckItemEntity();
                    entity.setMain_item(cursor.getString(index_main_item));
                    entity.setBad_coder(cursor.getString(index_bad_coder));
                    entity.setBad_item(cursor.getString(index_bad_item));
                    entity.setData(cursor.getString(index_data));
                    entity.setData_unit(cursor.getString(index_data_unit));
                    entity.setSecond_judge(cursor.getString(index_second_judge));
                    entity.setDuty_unit(cursor.getString(index_duty_unit));
                    entity.setDuty_grade(cursor.getString(index_duty_grade));
                    entity.setRemark(cursor.getString(index_remark));
                    entity.setPhoto1(cursor.getString(index_photo1));
                    entity.setPhoto2(cursor.getString(index_photo2));
                    entity.setFlag(cursor.getString(index_flag));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }

        return entity;
    }

    /**
     * 巡检合格判定
     *
     * @throws Exception
     */
    public static void judgeResult(Context context, Bundle bundle) throws Exception {
        // The Bundle key title supplies the check_item value that is marked as checked at the end.
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String check_item = bundle.getString("title");
        String part = bundle.getString("part");
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // Validates every check_table_01 row for this mfg, pre_date, kind and position, and
            // throws an Exception at the first row that fails. Its message starts with
            // bad_coder-bad_item.
            String sel = "select * from 'check_table_01' where  mfg = ? and pre_date=? and kind = ? and position = ?";
            cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind, part});
            LogModel.i(TAG, "cursor:" + cursor.getCount());
            if (cursor.getCount() > 0) {
                int index_bad_coder = cursor.getColumnIndex("bad_coder");
                int index_bad_item = cursor.getColumnIndex("bad_item");
                int index_data = cursor.getColumnIndex("data");
                int index_data_unit = cursor.getColumnIndex("data_unit");
                int index_second_judge = cursor.getColumnIndex("second_judge");
                int index_duty_unit = cursor.getColumnIndex("duty_unit");
                int index_duty_grade = cursor.getColumnIndex("duty_grade");
                int index_photo1 = cursor.getColumnIndex("photo1");
                int index_photo2 = cursor.getColumnIndex("photo2");
                int index_need_photo1 = cursor.getColumnIndex("need_photo1");
                int index_need_photo2 = cursor.getColumnIndex("need_photo2");
                while (cursor.moveToNext()) {
                    String bad_coder = cursor.getString(index_bad_coder);
                    String bad_item = cursor.getString(index_bad_item);
                    String data = cursor.getString(index_data);
                    String data_unit = cursor.getString(index_data_unit);
                    String second_judge = cursor.getString(index_second_judge);
                    // Data is required only when second_judge is Y or N and data_unit is not
                    // empty. For example, Y with unit mm and empty data throws. X, or an empty
                    // unit, skips this check.
                    if ("N".equals(second_judge) || "Y".equals(second_judge)) {
                        if (data_unit != null && data_unit.length() > 0) {
                            if (data == null || data.length() == 0) {
                                throw new Exception(bad_coder + "-" + bad_item + " 未填写数据");
                            }
                        }
                    }
                    // Photo check: skipped for X. Otherwise need_photo1 must be 1, and then
                    // need_photo2 being 1 always requires a photo, while need_photo2 not being 1
                    // requires one only when second_judge is N.
                    if (!"X".equals(second_judge)) {
                        String need_photo1 = cursor.getString(index_need_photo1);
                        if ("1".equals(need_photo1)) {
                            String need_photo2 = cursor.getString(index_need_photo2);
                            boolean needPhoto = false;
                            if ("1".equals(need_photo2)) {
                                needPhoto = true;
                            } else {
                                if ("N".equals(second_judge)) {
                                    needPhoto = true;
                                }
                            }
                            if (needPhoto) {
                                String photo1 = cursor.getString(index_photo1);
                                String photo2 = cursor.getString(index_photo2);
                                // TextUtils.isEmpty treats null and "" the same, and either photo1
                                // or photo2 alone is enough. For example, need_photo1 1,
                                // need_photo2 0, judge N and both photos empty throws.
                                if (TextUtils.isEmpty(photo1) && TextUtils.isEmpty(photo2)) {
                                    throw new Exception(bad_coder + "-" + bad_item + " 未拍照");
                                }
                            }
                        }
                    }
                    // 巡检不合格,后续审核栏目必查
                    if ("N".equals(second_judge)
                            && ("QM0101".equals(bad_coder) || "SM0101".equals(bad_coder))) {
                        // Runs once for each failing QM0101 or SM0101 row and sets is_check to Y
                        // on every must-check item for this mfg, pre_date and kind. The update
                        // runs immediately, so a later row that throws does not undo it within
                        // this method.
                        String up = "update up_check_item set is_check =? where mfg=? and pre_date=? and kind=? and is_must =?";
                        sql.execSQL(up, new String[]{"Y", mfg, pre_date, kind, "Y"});
                    }
                }
            }

            // Reached only when no row threw. It marks the item named by title as checked. It also
            // runs when check_table_01 has no rows for this position, because an empty cursor
            // skips validation.
            String up = "update up_check_item  set is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            sql.execSQL(up, new Object[]{"Y", mfg, pre_date, kind, check_item});
        } finally {
            // The cursor and link are released whether validation passed or an Exception left the
            // method.
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

}
