/*
 * Reads measured check results from check_table for one mfg, pre_date and kind and flattens them
 * into one list for display. For each distinct main_item, the list gets one header entity followed
 * by one entity per matching row. A first query collects the main_item names, then a second query
 * runs once per name; both queries are ordered by bad_coder. The UpDbHelper link and both cursors
 * are closed in finally, and exceptions are not caught.
 */
package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 量测检查项数据类
 */
public class CheckTabData {
    private static final String TAG = "YT**CheckTabData";

    /**
     * 功能：获取检查项列表,不带部位信息
     */
    public static List<CheckItemEntity> getListMain(Context context, Bundle bundle) {

        // cr_child is reused on every loop pass, so it is declared out here, letting finally close
        // the last one opened.
        Cursor cr_item = null;
        Cursor cr_child = null;
        List<String> list_main_item = null;
        List<CheckItemEntity> listResult = new ArrayList<CheckItemEntity>();

        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");

        try {
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            // 获取数据
            String select_main = "select distinct main_item from 'check_table' where  mfg = ? and pre_date=? and kind = ?  order by bad_coder";

            cr_item = db.rawQuery(select_main, new String[]{mfg, pre_date, kind});
            LogModel.i(TAG, "cr_item:" + cr_item.getCount());

            // 再通过主项目显示数据
            list_main_item = new ArrayList<String>();
            // The names are copied into a list first, so the outer cursor is no longer being read
            // while the child cursors are opened.
            if (cr_item.getCount() > 0) {
                int index_main_item = cr_item.getColumnIndex("main_item");
                while (cr_item.moveToNext()) {
                    String main_item = cr_item.getString(index_main_item);
                    list_main_item.add(main_item);
                }
            }
            String main_item;

            for (int i = 0; i < list_main_item.size(); i++) {

                main_item = list_main_item.get(i);

                String select_child = "select *  from 'check_table' where  mfg = ? and pre_date=? and kind = ?  and  main_item = ?   order by bad_coder";
                if (cr_child != null) {
                    cr_child.close();
                }
                cr_child = db.rawQuery(select_child, new String[]{mfg, pre_date, kind, main_item});

                // isMain is reset for each main_item, so exactly one header comes before each
                // group that has rows. A name whose query returns nothing adds no header at all.
                boolean isMain = true;
                if (cr_child.getCount() > 0) {

                    int index_bad_coder = cr_child.getColumnIndex("bad_coder");
                    int index_bad_item = cr_child.getColumnIndex("bad_item");
                    int index_data = cr_child.getColumnIndex("data");
                    int index_data_unit = cr_child.getColumnIndex("data_unit");
                    int index_second_judge = cr_child.getColumnIndex("second_judge");
                    int index_duty_unit = cr_child.getColumnIndex("duty_unit");
                    int index_duty_grade = cr_child.getColumnIndex("duty_grade");
                    int index_remark = cr_child.getColumnIndex("remark");
                    int index_photo1 = cr_child.getColumnIndex("photo1");
                    int index_photo2 = cr_child.getColumnIndex("photo2");

                    int index_main_item = cr_child.getColumnIndex("main_item");
                    int index_first_judge = cr_child.getColumnIndex("first_judge");

                    while (cr_child.moveToNext()) {

                        // The header takes main_item and first_judge from the group's first row in
                        // bad_coder order, so a different first_judge on a later row is never
                        // shown. Example: main items A with rows A1 and A2, and B with row B1,
                        // give five entries: header A, A1, A2, header B, B1.
                        if (isMain) {
                            CheckItemEntity header = new CheckItemEntity();
                            header.setMain_item(cr_child.getString(index_main_item));//类型
                            header.setFirst_judge(cr_child.getString(index_first_judge));//主类型判定结果
                            header.setColor_flag(0);//0主项目；1故障项目
                            listResult.add(header);
                            //关闭
                            isMain = false;
                        }

                        CheckItemEntity item = new CheckItemEntity();
                        // color_flag tells the two kinds of entry apart: 0 marks a header, 1 marks
                        // a detail. Only detail entries carry the bad_coder, data, judgement,
                        // duty, remark and photo fields.
                        item.setColor_flag(1);//0主项目；1故障项目
                        item.setBad_coder(cr_child.getString(index_bad_coder));//故障代码
                        item.setBad_item(cr_child.getString(index_bad_item));//故障项目
                        item.setData(cr_child.getString(index_data));//数据
                        item.setData_unit(cr_child.getString(index_data_unit));//数据单位
                        item.setSecond_judge(cr_child.getString(index_second_judge));//判定结果
                        item.setDuty_unit(cr_child.getString(index_duty_unit));//责任单位
                        item.setDuty_grade(cr_child.getString(index_duty_grade));//责任等级
                        item.setRemark(cr_child.getString(index_remark));//备注
                        item.setPhoto1(cr_child.getString(index_photo1));//部件照片
                        item.setPhoto2(cr_child.getString(index_photo2));//缺陷照片
                        listResult.add(item);

                    }

                }
            }

        } finally {
            if (cr_item != null) {
                cr_item.close();
            }
            if (cr_child != null) {
                cr_child.close();
            }

            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "list.size():" + listResult.size());
        return listResult;
    }

}
