/*
 * Lists and edits rows of part_change_detail_table in the database that UpDbHelper opens, each row
 * describing one changed part (material and code numbers, amount, unit, name, specifications,
 * dates, remark and two photo paths). getList and upRemark select rows by the bundle's mfg, kind
 * and pre_date. The photo updates take a ContentValues instead and match on mfg and safety_coder
 * alone, so they reach every record with that pair whatever its kind or date. setResult marks the
 * check item in up_check_item as done. No method inserts rows, so edits only affect rows that
 * already exist in the table.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.PartChangeEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

public class PartChangeData {
    private static final String TAG="YT**PartChangeData";

    /**
     * Returns one PartChangeEntity per matching row, in the order SQLite returns them since the
     * query has no ORDER BY. Returns an empty list, not null, when no row matches.
     */
    public static List<PartChangeEntity>getList(Context context, Bundle bundle){
        List<PartChangeEntity>list=new ArrayList<>();
        Cursor cr_up=null;

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String mfg=bundle.getString("mfg");
            String pre_date=bundle.getString("pre_date");
            String kind=bundle.getString("kind");

            String sql_up="select * from 'part_change_detail_table' where mfg=? and kind=? and pre_date=?";
            cr_up=database.rawQuery(sql_up,new String[]{mfg,kind,pre_date});
            // Indexes for the main columns are looked up once here; remark, photo1 and photo2 are
            // looked up again on every row below, which gives the same result.
            if (cr_up.getCount()>0){
                int index_material_no=cr_up.getColumnIndex("material_no");
                int index_another_coder=cr_up.getColumnIndex("another_coder");
                int index_safety_coder=cr_up.getColumnIndex("safety_coder");
                int index_amount=cr_up.getColumnIndex("amount");
                int index_unit=cr_up.getColumnIndex("unit");
                int index_product_name=cr_up.getColumnIndex("product_name");
                int index_specifications=cr_up.getColumnIndex("specifications");
                int index_apply_date=cr_up.getColumnIndex("apply_date");
                int index_delivery_date=cr_up.getColumnIndex("delivery_date");


                while (cr_up.moveToNext()){
                    PartChangeEntity entity=new PartChangeEntity();
                    // mfg comes from the bundle rather than the row; because the query filters on
                    // mfg, the two are equal.
                    entity.setMfg(mfg);

                    String material_no=cr_up.getString(index_material_no);
                    entity.setMaterial_no(material_no);

                    String another_coder=cr_up.getString(index_another_coder);
                    entity.setAnother_coder(another_coder);

                    String safety_coder=cr_up.getString(index_safety_coder);
                    entity.setSafety_coder(safety_coder);

                    String amount=cr_up.getString(index_amount);
                    entity.setAmount(amount);

                    String unit=cr_up.getString(index_unit);
                    entity.setUnit(unit);

                    String product_name=cr_up.getString(index_product_name);
                    entity.setProduct_name(product_name);

                    String specifications=cr_up.getString(index_specifications);
                    entity.setSpecifications(specifications);

                    String apply_date=cr_up.getString(index_apply_date);
                    entity.setApply_date(apply_date);

                    String delivery_date=cr_up.getString(index_delivery_date);
                    entity.setDelivery_date(delivery_date);

                    entity.setRemark(cr_up.getString(cr_up.getColumnIndex("remark")));

                    entity.setPhoto1(cr_up.getString(cr_up.getColumnIndex("photo1")));

                    entity.setPhoto2(cr_up.getString(cr_up.getColumnIndex("photo2")));

                    list.add(entity);
                }
            }
        }finally {
            if (cr_up!=null)cr_up.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return  list;
    }

    /**
     * Updates the remark of the part whose safety_coder the bundle names, within this mfg, kind
     * and pre_date. check_time is taken from the bundle rather than generated here, so the caller
     * supplies the stamp.
     */
    public static void upRemark(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String kind=bundle.getString("kind");
        String pre_date=bundle.getString("pre_date");
        String safety_coder=bundle.getString("safety_coder");
        String remark=bundle.getString("remark");
        String check_time=bundle.getString("check_time");

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'part_change_detail_table' set remark=?,check_time=? where mfg=? and "+
                    "kind=? and pre_date=? and safety_coder=?";
            database.execSQL(sql_up,new String[]{remark,check_time,mfg,kind,pre_date,safety_coder});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Sets photo1 and stamps check_time with FormatModel.dataFormat(0). The WHERE clause uses only
     * mfg and safety_coder, so for example two records with the same mfg and safety_coder but
     * different pre_date values both get the new path.
     */
    public static void upPhoto1(Context context, ContentValues values){
        // Values are cast to String, so a ContentValues that holds another type under "code",
        // "photo1" or "mfg" throws ClassCastException here, before the link is opened.
        String safety_coder=(String) values.get("code");
        String photo1=(String) values.get("photo1");
        String mfg=(String) values.get("mfg");
        String check_time=FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'part_change_detail_table' set photo1=? ,"+
                    "check_time=? where "+
                    "mfg=? and safety_coder=?";
            database.execSQL(sql_up,new String[]{photo1,check_time,mfg,safety_coder});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Same as upPhoto1 but for photo2, and with the same mfg and safety_coder-only match across
     * all kinds and dates.
     */
    public static void upPhoto2(Context context,ContentValues values) {
        String safety_coder=(String) values.get("code");
        String photo2=(String) values.get("photo2");
        String mfg=(String) values.get("mfg");
        // check_time here comes from FormatModel.dataFormat(4), a different argument from the 0
        // that upPhoto1 passes.
        String check_time=FormatModel.dataFormat(4);
        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'part_change_detail_table' set photo2=? ,"+
                    "check_time=? where "+
                    "mfg=? and safety_coder=?";
            database.execSQL(sql_up,new String[]{photo2,check_time,mfg,safety_coder});

        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Marks the up_check_item row whose check_item equals the bundle's "title" as checked with
     * score 0. The query on part_change_detail_table feeds only the logged count, and the update
     * runs even when that count is zero.
     */
    public static void setResult(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String check_item=bundle.getString("title");
        int score=0;
        Cursor cr_up=null;
        try {
            SQLiteDatabase sql_up= UpDbHelper.getDBHelper(context).openLink();
            String sql_up_cr="select * from 'part_change_detail_table' where  mfg = ? and "+
                    "pre_date=? and kind = ?";
            cr_up=sql_up.rawQuery(sql_up_cr,new String[]{mfg,pre_date,kind});
            LogModel.i(TAG,"cursor:"+cr_up.getCount());

            String sql_up_update="update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            // Score is always bound as 0, so any earlier score for this item is overwritten.
            sql_up.execSQL(sql_up_update,new Object[]{score,"Y",mfg,pre_date,kind,check_item});
        }finally {
            if (cr_up!=null)cr_up.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

}
