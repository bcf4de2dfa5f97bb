/*
 * Reads and updates the rows of the local SQLite table check_table_01 that belong to one
 * inspection, taking every key from a Bundle. The two readers, getListMain and changeList, build
 * one flat list per position: each distinct main_item adds a header entry (color_flag 0), followed
 * by one detail entry per matching row (color_flag 1). getCheckData then cuts that list into pages
 * for display. changeList first writes one group's judgment and then rebuilds the same list, so
 * the caller gets the updated values. The up* methods each set one column plus check_time on the
 * rows matched by mfg, pre_date, kind and bad_coder.
 */
package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * These are static helpers over 'check_table_01'. Each method opens its own link through UpDbHelper
 * and closes it in finally, so calls cannot share a transaction.
 */
public class PartCheckData {
    private final static String TAG = "YT**PartCheckData";

    //获取明细小项数据
    public static List<CheckItemEntity> getListMain(Context context, Bundle bundle) throws Exception {
        // saveProject runs with the same bundle before any link is opened here, so if it throws,
        // nothing is read and no cursor needs closing.
        CheckPlanData.saveProject(context, bundle);
        List<CheckItemEntity> list = new ArrayList<>();
        Cursor cr_item = null;
        // A missing key gives null from Bundle.getString, and a null value in rawQuery's String[]
        // selection arguments makes Android throw IllegalArgumentException, so callers must supply
        // part, mfg and pre_date.
        String part = bundle.getString("part");
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");

        Cursor cr = null;
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            // Groups come out in the order of the bad_coder sort; because bad_coder is not in the
            // distinct result, SQLite decides which row's value places each group.
            String select_main = "select distinct main_item from 'check_table_01' where  mfg = ? and pre_date=? and position = ?  order by bad_coder";
            cr_item = sql.rawQuery(select_main, new String[]{mfg, pre_date, part});
            LogModel.i(TAG,"cr_item:"+cr_item.getCount());
            // The group names are copied into listMain first, so the per-group queries below run
            // after cr_item has been fully read.
            List<String> listMain = new ArrayList<>();
            if (cr_item.getCount()>0){
                int index_main_item = cr_item.getColumnIndex("main_item");
                while (cr_item.moveToNext()){
                    String main_item = cr_item.getString(index_main_item);
                    listMain.add(main_item);
                }
            }


            for (int i = 0; i <listMain.size() ; i++) {
                String main_item = listMain.get(i);
                String select_child = "select *  from 'check_table_01' where  mfg = ? and pre_date=? and position = ?  and  main_item = ?   order by bad_coder";

                // The cursor from the previous group is closed before the variable is reused; the
                // last group's cursor is closed in finally.
                if (cr != null) {
                    cr.close();
                }
                cr = sql.rawQuery(select_child, new String[]{mfg, pre_date, part,main_item});
                // isMain lets only the first row of each group create the header, so the header
                // takes main_item and first_judge from that row even if other rows hold a
                // different first_judge.
                boolean isMain = true;
                // A group with zero rows adds nothing, not even a header. For example, group A
                // with 2 rows and group B with 3 rows give hdrA, a1, a2, hdrB, b1, b2, b3, which
                // is 7 entries.
                if (cr.getCount() > 0) {
                    int index_bad_coder = cr.getColumnIndex("bad_coder");
                    int index_bad_item = cr.getColumnIndex("bad_item");
                    int index_data = cr.getColumnIndex("data");
                    int index_data_unit = cr.getColumnIndex("data_unit");
                    int index_second_judge = cr.getColumnIndex("second_judge");
                    int index_duty_unit = cr.getColumnIndex("duty_unit");
                    int index_duty_grade = cr.getColumnIndex("duty_grade");
                    int index_remark = cr.getColumnIndex("remark");
                    int index_photo1 = cr.getColumnIndex("photo1");
                    int index_photo2 = cr.getColumnIndex("photo2");
                    int index_main_item = cr.getColumnIndex("main_item");
                    int index_first_judge = cr.getColumnIndex("first_judge");
                    while (cr.moveToNext()) {
                        //新增
                        if (isMain) {
                            CheckItemEntity header = new CheckItemEntity();
                            header.setMain_item(cr.getString(index_main_item));
                            header.setFirst_judge(cr.getString(index_first_judge));
                            header.setColor_flag(0);
                            list.add(header);
                            isMain = false;
                        }



                        CheckItemEntity checkItem = new CheckItemEntity();

                        // Detail entries get no main_item or first_judge, so code that reads the
                        // list must look back to the preceding header to know a row's group.
                        checkItem.setColor_flag(1);
                        checkItem.setBad_coder(cr.getString(index_bad_coder));
                        checkItem.setBad_item(cr.getString(index_bad_item));
                        checkItem.setData(cr.getString(index_data));

                        checkItem.setData_unit(cr.getString(index_data_unit));
                        checkItem.setSecond_judge(cr.getString(index_second_judge));
                        checkItem.setDuty_unit(cr.getString(index_duty_unit));
                        checkItem.setDuty_grade(cr.getString(index_duty_grade));
                        checkItem.setRemark(cr.getString(index_remark));
                        checkItem.setPhoto1(cr.getString(index_photo1));
                        checkItem.setPhoto2(cr.getString(index_photo2));
                        list.add(checkItem);
                    }
                }
            }
        } finally {
            if (cr_item != null) {
                cr_item.close();
            }
            if (cr != null) {
                cr.close();
            }
            // The cursors are closed before the link, and this still runs when a query throws, so
            // the exception reaches the caller with nothing left open.
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG,"list.size():"+list.size());
        return list;
    }

    //获取6条数据
    public static List<CheckItemEntity> getCheckData(List<CheckItemEntity> list, int page_start) {
        // This returns a page of up to 6 entries starting at index page_start. Header entries
        // count toward the 6. With 14 entries and page_start 12, only entries 12 and 13 come
        // back. A start at or past the end gives an empty list.
        int page_qty = 6;
        List<CheckItemEntity> listEntity = new ArrayList<>();
        // The loop visits every index. A negative page_start still gives a window: -3 returns
        // indexes 0 to 2.
        for (int i = 0; i < list.size(); i++) {
            if (i >= page_start && i < page_start + page_qty) {
                LogModel.i(TAG,"entityList:"+i);
                listEntity.add(list.get(i));
            }
        }
        return listEntity;
    }

    //改变数据
    public static List<CheckItemEntity> changeList(Context context, Bundle bundle) throws Exception {
        Cursor cr = null;
        Cursor cr_item = null;
        SQLiteDatabase sql;
        String part = bundle.getString("part");
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");

        List<CheckItemEntity> list = new ArrayList<>();
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();

            //更新数据
            String up_item = bundle.getString("first_item");
            // first_item names the group to change and first_judge is its new judgment; both come
            // from the header entry the user acted on.
            String up_judge = bundle.getString("first_judge");
            LogModel.i(TAG,up_item+","+up_judge);
            // The same value is written to both second_judge and first_judge for every row of that
            // group at this position, so a group judgment overwrites each row's own final
            // judgment.
            String update = "update 'check_table_01' set second_judge=?,first_judge=? where mfg = ? and pre_date=? and main_item=? and position = ?  ";
            // execSQL binds a null argument as SQL NULL. A missing first_judge therefore clears
            // both columns, while a missing first_item matches no row and changes nothing.
            sql.execSQL(update,new String[]{up_judge,up_judge,mfg,pre_date,up_item,part});

            
            // This is the same query as in getListMain. It runs on the same link after the update,
            // so the rebuilt list shows the new judgments.
            String select_main = "select distinct main_item from 'check_table_01' where  mfg = ? and pre_date=? and position =?   order by bad_coder";
            cr_item = sql.rawQuery(select_main, new String[]{mfg, pre_date, part});
            LogModel.i(TAG,"cr_item:"+cr_item.getCount());
            List<String> listMain = new ArrayList<>();
            if (cr_item.getCount()>0){
                int index_main_item = cr_item.getColumnIndex("main_item");
                while (cr_item.moveToNext()){
                    String main_item = cr_item.getString(index_main_item);
                    listMain.add(main_item);
                    LogModel.i(TAG,"cr_item:"+cr_item.getCount());
                }
            }


            for (int i = 0; i <listMain.size() ; i++) {
                String main_item = listMain.get(i);
                String select_child = "select *  from 'check_table_01' where  mfg = ? and pre_date=? and position = ? and  main_item = ?  order by bad_coder";

                if (cr != null) {
                    cr.close();
                }
                cr = sql.rawQuery(select_child, new String[]{mfg, pre_date, part,main_item});
                boolean isMain = true;
                if (cr.getCount() > 0) {
                    int index_bad_coder = cr.getColumnIndex("bad_coder");
                    int index_bad_item = cr.getColumnIndex("bad_item");
                    int index_data = cr.getColumnIndex("data");
                    int index_data_unit = cr.getColumnIndex("data_unit");
                    int index_second_judge = cr.getColumnIndex("second_judge");
                    int index_duty_unit = cr.getColumnIndex("duty_unit");
                    int index_duty_grade = cr.getColumnIndex("duty_grade");
                    int index_remark = cr.getColumnIndex("remark");
                    int index_photo1 = cr.getColumnIndex("photo1");
                    int index_photo2 = cr.getColumnIndex("photo2");
                    int index_main_item = cr.getColumnIndex("main_item");
                    int index_first_judge = cr.getColumnIndex("first_judge");
                    while (cr.moveToNext()) {
                        //新增
                        if (isMain) {
                            CheckItemEntity header = new CheckItemEntity();
                            header.setMain_item(cr.getString(index_main_item));
                            header.setFirst_judge(cr.getString(index_first_judge));
                            header.setColor_flag(0);
                            list.add(header);
                            isMain = false;
                        }



                        CheckItemEntity checkItem = new CheckItemEntity();

                        checkItem.setColor_flag(1);
                        checkItem.setBad_coder(cr.getString(index_bad_coder));
                        checkItem.setBad_item(cr.getString(index_bad_item));
                        checkItem.setData(cr.getString(index_data));

                        checkItem.setData_unit(cr.getString(index_data_unit));
                        checkItem.setSecond_judge(cr.getString(index_second_judge));
                        checkItem.setDuty_unit(cr.getString(index_duty_unit));
                        checkItem.setDuty_grade(cr.getString(index_duty_grade));
                        checkItem.setRemark(cr.getString(index_remark));
                        checkItem.setPhoto1(cr.getString(index_photo1));
                        checkItem.setPhoto2(cr.getString(index_photo2));
                        list.add(checkItem);
                    }
                }
            }





            LogModel.i(TAG,"select 02");


        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            throw e;
        } finally {
            if (cr != null) {
                cr.close();
            }
            if (cr_item != null) {
                cr_item.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }


        LogModel.i(TAG,"list.size():"+list.size());
        return list;
    }

    //更新实测数据
    public static void upData(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        String data = bundle.getString("data_value");
        // The timestamp is taken once, before the link opens, and is written together with the new
        // value.
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            // Rows are matched by kind and bad_coder rather than by position or main_item. Every
            // matching row is updated, and a match of zero rows is not an error.
            String sql_up = "update 'check_table_01' set data=?,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
            // SQLException is unchecked, so a failed update leaves this method after finally has
            // closed the link, even though no throws clause is declared.
            sql.execSQL(sql_up, new String[]{data, check_time, mfg, pre_date, kind, bad_coder});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    //更新备注
    public static void upRemark(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        // The bundle key is remark_value, not remark, so callers must use this name.
        String remark = bundle.getString("remark_value");
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table_01' set remark=?,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
            sql.execSQL(sql_up, new String[]{remark, check_time, mfg, pre_date, kind, bad_coder});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    //更新工段
    public static void upDutyUnit(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        // Here the bundle key is the same as the column name, duty_unit.
        String duty_unit = bundle.getString("duty_unit");
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table_01' set duty_unit=?,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
            sql.execSQL(sql_up, new String[]{duty_unit, check_time, mfg, pre_date, kind, bad_coder});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    //更新班组
    public static void upDutyGrade(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        String duty_grade = bundle.getString("duty_grade");
        // The whole bundle is logged before the update, which shows every key the caller sent.
        LogModel.i(TAG,"bundle:"+bundle.toString());
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table_01' set duty_grade=?,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
            sql.execSQL(sql_up, new String[]{duty_grade, check_time, mfg, pre_date, kind, bad_coder});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    //更新终判
    public static void upSecondJudge(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        // Only second_judge is set for this one row; first_judge is left alone, unlike changeList,
        // which sets both columns for a whole group.
        String second_judge = bundle.getString("second_value");
        String check_time = FormatModel.dataFormat(0);
        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'check_table_01' set second_judge=?,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
            sql.execSQL(sql_up, new String[]{second_judge, check_time, mfg, pre_date, kind, bad_coder});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }


    //更新照片路径
    public static void upPhoto(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        String photo_position = bundle.getString("photo_position");
        String save_path = bundle.getString("save_path");
        String check_time = FormatModel.dataFormat(0);

        SQLiteDatabase sql;
        try {
            sql = UpDbHelper.getDBHelper(context).openLink();
            // photo_position "01" targets photo1 and "02" targets photo2. Any other value,
            // including null, updates nothing, but the link is still opened and closed. Calling
            // equals on the literal avoids a NullPointerException when the key is missing.
            if ("01".equals(photo_position)) {
                String sql_up = "update 'check_table_01' set photo1=? ,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
                sql.execSQL(sql_up, new String[]{save_path, check_time, mfg, pre_date, kind, bad_coder});
            }
            // The two checks are independent ifs, but since one string cannot equal both literals,
            // at most one column is written per call.
            if ("02".equals(photo_position)) {
                String sql_up = "update 'check_table_01' set photo2=? ,check_time=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
                sql.execSQL(sql_up, new String[]{save_path, check_time, mfg, pre_date, kind, bad_coder});
            }

        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }

    }

}
