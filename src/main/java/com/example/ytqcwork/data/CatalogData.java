/*
 * Builds and stores the per-inspection checklist in the up_check_item table, keyed by the mfg,
 * pre_date and kind values of a Bundle. getGroups first checks whether any rows exist for that
 * key. If none do, it has saveItem seed a fixed set whose contents depend on the elevator type and
 * the quality-check plan. It then reads the rows back as two groups, catalog 1 and catalog 2, and
 * selectGroup turns each group's rows into a list of maps. deleteItem removes every row for a key,
 * so the next getGroups call seeds that key again.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.GroupCatalogEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and share no state; each call takes its own Context and Bundle.
 */
public class CatalogData {


    /**
     * 按mfg、pre_date、kind查询检查目录项，没有时先初始化
     *
     * @param context
     * @param bundle
     * @return ArrayList<GroupCatalogEntity>
     */
    public static ArrayList<GroupCatalogEntity> getGroups(Context context, Bundle bundle) {

        // getGroups has no catch, so a database exception reaches the caller, but the finally
        // below still closes the cursor and the link. On a normal return the list always holds
        // exactly two groups, even when one of them has no rows.
        Cursor cr_up_check_item = null;
        ArrayList<GroupCatalogEntity> datas = new ArrayList<GroupCatalogEntity>();

        // These three Bundle keys are the same ones saveItem and deleteItem read, so all three
        // methods address the same set of rows.
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");

        try {

            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();

            // 得到检查标目录表的初始化的数据
            //先进行查询 如果没有会自动保存在将查询出来
            String select_check_items = "select * from up_check_item where mfg=?  and pre_date=? and kind=?";
            cr_up_check_item = db.rawQuery(select_check_items, new String[]{mfg, pre_date, kind});

            // Seeding happens only when no row at all exists for the key, so a key with some rows
            // is never topped up. The check must run before the catalog queries so that those
            // queries see the newly inserted rows.
            if (cr_up_check_item.getCount() == 0) {
                //插入数据
                saveItem(context,bundle,db);
            }

            //显示数据
            datas = new ArrayList<GroupCatalogEntity>();

            //目录一（catalog=1）
            String select_item_one = "select * from up_check_item where mfg=?  and pre_date=? and kind=? and catalog=1";
            // Closing before each reassignment keeps only one cursor open at a time; the finally
            // block only ever closes the last one.
            cr_up_check_item.close();
            cr_up_check_item = db.rawQuery(select_item_one, new String[]{mfg, pre_date, kind});
            GroupCatalogEntity item_one = new GroupCatalogEntity();
            item_one.setTitle("目录一");
            item_one.setId("1");
            // With no matching rows the group's children are never set, so it keeps whatever
            // default GroupCatalogEntity gives it.
            if (cr_up_check_item.getCount() > 0) {
                item_one.setChildren(selectGroup(cr_up_check_item));
            }

            datas.add(item_one);

            //目录二（catalog=2）
            String select_item_two = "select * from up_check_item where mfg=?  and pre_date=? and kind=? and catalog=2";
            cr_up_check_item.close();
            cr_up_check_item = db.rawQuery(select_item_two, new String[]{mfg, pre_date, kind});
            GroupCatalogEntity item_two = new GroupCatalogEntity();
            item_two.setTitle("目录二");
            // Both groups receive the id "1" and differ only by title and children.
            item_two.setId("1");
            if (cr_up_check_item.getCount() > 0) {
                item_two.setChildren(selectGroup(cr_up_check_item));
            }

            datas.add(item_two);

        } finally {
            if(cr_up_check_item!=null) {
                cr_up_check_item.close();
            }
            // The link is closed after the cursor, inside the same finally, on both the normal and
            // the failing path.
            UpDbHelper.getDBHelper(context).closeLink();
        }

        return datas;

    }


    //通过Cursor查询出来的数据插入到Map当中
    private static List<Map<String, Object>> selectGroup(Cursor cr_up_check_item) {

        // Reads forward from the cursor's current position, so it expects a freshly queried cursor
        // that sits before the first row. It does not close the cursor; getGroups does that.
        // Column indexes are looked up once, not for every row.
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

        //遍历数据库中的记录
        int index_icon = cr_up_check_item.getColumnIndex("icon");
        int index_item_id = cr_up_check_item.getColumnIndex("item_id");
        int index_check_item = cr_up_check_item.getColumnIndex("check_item");

        while (cr_up_check_item.moveToNext()) {

            int icon = cr_up_check_item.getInt(index_icon);//组错误icon
            String name = cr_up_check_item.getString(index_check_item);
            String item_id = cr_up_check_item.getString(index_item_id);//组id

            // 定义一个HashMap,用来存放每个节点的属性--键值对
            Map<String, Object> map = new HashMap<String, Object>();

            // Each map holds name (the check_item text), icon (the stored icon number, passed
            // through unchanged) and id (item_id). For every row that saveItem seeds, id is "1".
            map.put("name", name);
            map.put("icon", icon);
            map.put("id", item_id);

            maps.add(map);
        }

        return maps;
    }


    /**
     * 初始化写入检查目录项
     */
    private static void saveItem(Context context,Bundle bundle,SQLiteDatabase db) {

        // Inserts one row per checklist entry, all with the same mfg, pre_date and kind. The
        // check_item text is taken from string resources at seeding time, so the stored titles use
        // the locale that was active then. A null plan or el_type fails every equals test, which
        // sends it down the non-"ES" branches and skips both plan-only blocks.
        String plan = bundle.getString(YTConstants.QC_PLAN);
        String el_type = bundle.getString("el_type");//电梯类型
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");

        // 获取内容并添加到表里
        ContentValues cv = new ContentValues();
        // Catalog 1 always gets the same five icon-1 rows; only this first one, relate_data, is
        // optional (is_must N).
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("icon", 1);
        cv.put("item_id", "1");
        cv.put("catalog", 1);
        cv.put("check_item", context.getString(R.string.relate_data));//相关数据
        cv.put("is_must", "N");
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a row that fails to
        // insert is simply missing. Once any row exists, getGroups will not seed that key again.
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 1);
        cv.put("item_id", "1");
        cv.put("catalog", 1);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.remedy_project));//整治项目
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 1);
        cv.put("item_id", "1");
        cv.put("catalog", 1);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.last_check));//末次自检
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 1);
        cv.put("item_id", "1");
        cv.put("catalog", 1);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.parts_replace));//最近更换情况
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 1);
        cv.put("item_id", "1");
        cv.put("catalog", 1);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.sheet_check));//表单检查
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        // Catalog 2 rows follow, using icon values 2, 3 and 4. site_condition is added for every
        // type and plan.
        cv = new ContentValues();
        cv.put("icon", 2);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.site_condition));//现场状况
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        // An el_type of exactly "ES" gets three area rows here. Every other value, including null,
        // gets the four rows in the else branch.
        if("ES".equals(el_type)) {

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.machine_room_up));//上机房(扶梯)
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.machine_room_dn));//下机房(扶梯)
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.exit));//出站口
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

        }else{

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.machine_room));//机房（电梯）
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.shaft));//井道(电梯)
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.pit));//底坑(电梯)
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.car));//轿厢(电梯)
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

        }

        // field, function_test and special_function are added for every type and plan.
        cv = new ContentValues();
        cv.put("icon", 2);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.field));//现场
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 2);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.function_test));//功能验证
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 2);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.special_function));//特殊功能
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        // balance_current is added only for non-"ES" types, and it is mandatory only under
        // PLAN_GS; any other plan, including null, makes it optional.
        if(!"ES".equals(el_type)) {

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.balance_current));//平衡系数（电梯）

            if (YTConstants.PLAN_GS.equals(plan)) {
                cv.put("is_must", "Y");
            } else {
                cv.put("is_must", "N");
            }
            db.insert("up_check_item", null, cv);

        }

        // PLAN_GS adds pcb_no and unqualified_reason, and also shaft_struct when the type is not
        // "ES".
        if (YTConstants.PLAN_GS.equals(plan)) {

            cv = new ContentValues();
            cv.put("icon", 2);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.pcb_no));//电路板代码
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);

            if(!"ES".equals(el_type)) {

                cv = new ContentValues();
                cv.put("icon", 3);
                cv.put("item_id", "1");
                cv.put("catalog", 2);
                cv.put("mfg", mfg);
                cv.put("pre_date", pre_date);
                cv.put("kind", kind);
                cv.put("check_item", context.getString(R.string.shaft_struct));//井道结构（电梯）
                cv.put("is_must", "Y");
                db.insert("up_check_item", null, cv);

            }

            cv = new ContentValues();
            cv.put("icon", 3);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.unqualified_reason));//不合格原因
            cv.put("is_must", "Y");
            db.insert("up_check_item", null, cv);
        }

        // These four rows are added for every type and plan; sign is the only mandatory one among
        // them.
        cv = new ContentValues();
        cv.put("icon", 4);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.sign));//签字
        cv.put("is_must", "Y");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 4);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.choose_type));//选择类别
        cv.put("is_must", "N");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 3);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.bad_item_export));//不良项输出
        cv.put("is_must", "N");
        db.insert("up_check_item", null, cv);

        cv = new ContentValues();
        cv.put("icon", 3);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.bad_item_show));//不良项示意图
        cv.put("is_must", "N");
        db.insert("up_check_item", null, cv);

        // Only PLAN_MT adds question_maintain. It is optional when kind is exactly "E" and
        // mandatory for any other kind, including null.
        if(YTConstants.PLAN_MT.equals(plan)) {
            cv = new ContentValues();
            cv.put("icon", 4);
            cv.put("item_id", "1");
            cv.put("catalog", 2);
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_item", context.getString(R.string.question_maintain));//维修
            //kind为E时维修非必项
            if ("E".equals(kind)) {
                cv.put("is_must", "N");
            } else {
                cv.put("is_must", "Y");
            }
            db.insert("up_check_item", null, cv);
        }

        // collect_no_save is the last row for every combination. Catalog 2 totals: non-"ES" with
        // PLAN_GS gives 1+4+3+1+3+4+1 = 17 rows, "ES" with PLAN_GS gives 1+3+3+2+4+1 = 14, and
        // non-"ES" with PLAN_MT gives 1+4+3+1+4+1+1 = 15.
        cv = new ContentValues();
        cv.put("icon", 3);
        cv.put("item_id", "1");
        cv.put("catalog", 2);
        cv.put("mfg", mfg);
        cv.put("pre_date", pre_date);
        cv.put("kind", kind);
        cv.put("check_item", context.getString(R.string.collect_no_save));//采集未保存
        cv.put("is_must", "N");
        db.insert("up_check_item", null, cv);

    }

    /**
     * 删除检查目录项
     * @param context
     * @param bundle
     */
    public static void deleteItem(Context context, Bundle bundle) {
        // Removes every row for the key, whatever its catalog or icon. After that, getGroups finds
        // no rows and seeds a fresh set from the Bundle it is given, so a changed el_type or plan
        // takes effect. Like getGroups, it has no catch and closes the link in finally.
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");

        try {
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            String delete_item = "delete from up_check_item where mfg=? and pre_date=? and kind=?";
            db.execSQL(delete_item, new String[]{mfg, pre_date, kind});

        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

}
