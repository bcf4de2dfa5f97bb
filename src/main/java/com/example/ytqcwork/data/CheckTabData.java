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
    private static final String TAG = "YT**PartCheckData";

    /**
     * 功能：获取检查项列表,不带部位信息
     */
    public static List<CheckItemEntity> getListMain(Context context, Bundle bundle) {

        // The result is a flat list. Each main item adds one header entry (color_flag 0) followed
        // by its rows (color_flag 1). For example, main item A with 2 rows and B with 1 row gives
        // 5 entries: A, a1, a2, B, b1.
        Cursor cr_item = null;
        Cursor cr_pit_item = null;
        List<String> list_main_item = null;
        List<CheckItemEntity> listResult = new ArrayList<CheckItemEntity>();

        bundle.getString("part");

        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");

        bundle.getString("machine_type");
        bundle.getString("key_no");

        try {
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            // 获取数据
            String select_main = "select distinct main_item from 'check_table' where  mfg = ? and pre_date=? and kind = ?  order by bad_coder";

            // First collect the distinct main items for this key. Each one is then queried
            // separately below.
            cr_item = db.rawQuery(select_main, new String[]{mfg, pre_date, kind});
            LogModel.i(TAG, "cr_item:" + cr_item.getCount());

            // 再通过主项目显示数据
            list_main_item = new ArrayList<String>();
            // With no main items the loop below does nothing and an empty list is returned.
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
                // One query runs per main item, so the number of queries grows with the number of
                // distinct main items.
                if (cr_pit_item != null) {
                    cr_pit_item.close();
                }
                cr_pit_item = db.rawQuery(select_child, new String[]{mfg, pre_date, kind, main_item});

                // isMain is reset for every main item, so each main item gets exactly one header.
                boolean isMain = true;
                // A main item with no rows adds nothing, not even its header.
                if (cr_pit_item.getCount() > 0) {

                    int index_bad_coder = cr_pit_item.getColumnIndex("bad_coder");
                    int index_bad_item = cr_pit_item.getColumnIndex("bad_item");
                    int index_data = cr_pit_item.getColumnIndex("data");
                    int index_data_unit = cr_pit_item.getColumnIndex("data_unit");
                    int index_second_judge = cr_pit_item.getColumnIndex("second_judge");
                    int index_duty_unit = cr_pit_item.getColumnIndex("duty_unit");
                    int index_duty_grade = cr_pit_item.getColumnIndex("duty_grade");
                    int index_remark = cr_pit_item.getColumnIndex("remark");
                    int index_photo1 = cr_pit_item.getColumnIndex("photo1");
                    int index_photo2 = cr_pit_item.getColumnIndex("photo2");

                    int index_main_item = cr_pit_item.getColumnIndex("main_item");
                    int index_first_judge = cr_pit_item.getColumnIndex("first_judge");

                    while (cr_pit_item.moveToNext()) {

                        if (isMain) {
                            // The header takes main_item and first_judge from the first row of its
                            // group.
                            CheckItemEntity pcie_group = new CheckItemEntity();
                            pcie_group.setMain_item(cr_pit_item.getString(index_main_item));//类型
                            pcie_group.setFirst_judge(cr_pit_item.getString(index_first_judge));//主类型判定结果
                            pcie_group.setColor_flag(0);//0主项目；1故障项目
                            listResult.add(pcie_group);
                            //关闭
                            isMain = false;
                        }

                        CheckItemEntity pcie = new CheckItemEntity();
                        pcie.setColor_flag(1);//0主项目；1故障项目
                        pcie.setBad_coder(cr_pit_item.getString(index_bad_coder));//故障代码
                        pcie.setBad_item(cr_pit_item.getString(index_bad_item));//故障项目
                        pcie.setData(cr_pit_item.getString(index_data));//数据
                        pcie.setData_unit(cr_pit_item.getString(index_data_unit));//数据单位
                        pcie.setSecond_judge(cr_pit_item.getString(index_second_judge));//判定结果
                        pcie.setDuty_unit(cr_pit_item.getString(index_duty_unit));//责任单位
                        pcie.setDuty_grade(cr_pit_item.getString(index_duty_grade));//责任等级
                        pcie.setRemark(cr_pit_item.getString(index_remark));//备注
                        pcie.setPhoto1(cr_pit_item.getString(index_photo1));//部件照片
                        pcie.setPhoto2(cr_pit_item.getString(index_photo2));//缺陷照片
                        listResult.add(pcie);

                    }

                }
            }

        } finally {
            if (cr_item != null) {
                cr_item.close();
            }
            if (cr_pit_item != null) {
                cr_pit_item.close();
            }

            // The link is closed on every path, after both cursors.
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "list.size():" + listResult.size());
        return listResult;
    }

}
