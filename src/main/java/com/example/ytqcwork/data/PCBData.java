/*
 * Backs a PCB inspection screen with two databases. The board list (main_no and pcb_type per mfg)
 * is read from qc_pcb through DnDbHelper, and each board's inspection record is kept in
 * pcb_version through UpDbHelper. getList is the entry point: it walks the boards and, for any
 * board that has no pcb_version row yet for the bundle's mfg, pre_date and kind, inserts one
 * filled with defaults. The up* methods only UPDATE that row by mfg, system_code (passed as
 * "mark_code"), pre_date and kind, and stamp check_time each time. So they have an effect only
 * after getList has created the row. setResult then marks the item as checked in up_check_item.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.PCBEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

public class PCBData {

    private static final String TAG="YT**PCBData";

    /**
     * Builds one PCBEntity per qc_pcb row for the bundle's mfg, in _id order, and merges in that
     * board's pcb_version record. It creates the record with defaults on first sight. Both
     * databases are opened and put in a transaction, so a failure part way through rolls back
     * every default row inserted in this call. Returns an empty list when qc_pcb has no rows for
     * the mfg.
     */
    public static   List<PCBEntity> getList(Context context, Bundle bundle){
        List<PCBEntity>list=new ArrayList<>();
        Cursor cr_dn=null,cr_up = null;
        SQLiteDatabase database_dn=null,database_up=null;
        try {
            // The same fixed bad code goes on every entity and into every inserted pcb_version
            // row.
            String bad_code = "Q7030A";
            database_dn= DnDbHelper.getDBHelper(context).openLink();
            database_up= UpDbHelper.getDBHelper(context).openLink();
            // Both transactions begin only after both links are open; they are ended in the
            // finally block before the links are closed.
            database_dn.beginTransaction();
            database_up.beginTransaction();

            String mfg=bundle.getString("mfg");
            String pre_date=bundle.getString("pre_date");
            String kind=bundle.getString("kind");

            // The query filters by mfg only; pre_date and kind are used only when looking up and
            // creating the per-board record in pcb_version.
            String sql_dn="select * from qc_pcb where mfg =? order by _id";
            cr_dn=database_dn.rawQuery(sql_dn,new String[]{mfg});
            LogModel.i(TAG,"cursor.getCount():"+cr_dn.getCount());
            if (cr_dn.getCount()>0){
                //有pcb信息
                int index_system_code=cr_dn.getColumnIndex("main_no");
                int index_pcb_type=cr_dn.getColumnIndex("pcb_type");
                // One timestamp for the whole call, so all default rows inserted together share
                // the same check_time.
                String check_time=FormatModel.dataFormat(0);
                while (cr_dn.moveToNext()){
                    PCBEntity entity=new PCBEntity();
                    String system_code=cr_dn.getString(index_system_code);
                    String type= cr_dn.getString(index_pcb_type);
                    LogModel.i(TAG,"system_code:"+system_code);

                    entity.setType(type);
                    entity.setSystem(system_code);
                    entity.setBad_code(bad_code);

                    //查filed的表是否有数据
                    String sql_cr="select * from 'pcb_version' where mfg=? and system_code=? and pre_date=? and kind=?";
                    // The cursor from the previous board is closed before the variable is reused;
                    // the last one is closed in the finally block.
                    if (cr_up!=null)cr_up.close();
                    cr_up=database_up.rawQuery(sql_cr,new String[]{mfg,system_code,pre_date,kind});
                    // No record yet for this board: a row is inserted with judge "Y", duty_unit
                    // "11", duty_level "B", empty site, photos and remark, and upload_flag "0".
                    // The entity is filled with the same values so the caller sees exactly what
                    // was stored.
                    if (cr_up.getCount()==0){
                        String site_code="";
                        String judge="Y";
                        String unit="11";
                        String level="B";
                        String photo1="";
                        String photo2="";
                        String remark="";
                        String upload_flag="0";

                        ContentValues values=new ContentValues();
                        values.put("mfg",mfg);
                        values.put("kind",kind);
                        values.put("pre_date",pre_date);
                        values.put("pcb_type",type);
                        values.put("system_code",system_code);
                        values.put("site_code",site_code);
                        values.put("judge",judge);
                        values.put("duty_unit",unit);
                        values.put("duty_level",level);
                        values.put("bad_code",bad_code);
                        values.put("photo1",photo1);
                        values.put("photo2",photo2);
                        values.put("remark",remark);
                        values.put("upload_flag",upload_flag);
                        values.put("check_time",check_time);
                        // The insert runs inside database_up's transaction, so it becomes
                        // permanent only if setTransactionSuccessful is reached below.
                        database_up.insert("pcb_version",null,values);

                        entity.setSite(site_code);
                        entity.setResult(judge);
                        entity.setLevel(level);
                        entity.setUnit(unit);
                        entity.setPhoto1(photo1);
                        entity.setPhoto2(photo2);
                        entity.setRemark(remark);
                    }else {
                        // Only the first matching row is used, even if several exist. Each value
                        // is joined with "", so a NULL column reaches the entity as the text
                        // "null" rather than as null; for example a NULL photo1 becomes "null".
                        if (cr_up.moveToFirst()){
                            entity.setSite(cr_up.getString(cr_up.getColumnIndex("site_code"))+"");
                            entity.setResult(""+cr_up.getString(cr_up.getColumnIndex("judge")));
                            entity.setLevel(""+cr_up.getString(cr_up.getColumnIndex("duty_level")));
                            entity.setUnit(""+cr_up.getString(cr_up.getColumnIndex("duty_unit")));
                            entity.setPhoto1(""+cr_up.getString(cr_up.getColumnIndex("photo1")));
                            entity.setPhoto2(""+cr_up.getString(cr_up.getColumnIndex("photo2")));
                            entity.setRemark(""+cr_up.getString(cr_up.getColumnIndex("remark")));
                        }
                    }
                    list.add(entity);
                }

                // Marked successful only inside the branch with rows. With no boards, nothing was
                // inserted, so the rollback done by endTransaction loses nothing.
                database_dn.setTransactionSuccessful();
                database_up.setTransactionSuccessful();
            }
        }finally {
            if (cr_dn!=null)cr_dn.close();
            if (cr_up!=null)cr_up.close();
            // endTransaction commits or rolls back, and it is called before closeLink so that the
            // transaction is finished on a link that is still open.
            if (database_dn!=null)database_dn.endTransaction();
            if (database_up!=null)database_up.endTransaction();
            DnDbHelper.getDBHelper(context).closeLink();
            UpDbHelper.getDBHelper(context).closeLink();
        }

        return list;
    }

    /**
     * Sets site_code on the board's pcb_version row, with the board picked by the bundle key
     * "mark_code" compared against system_code. If getList has not yet created the row, the update
     * matches nothing and changes nothing.
     */
    public static void upSite(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String system_code=bundle.getString("mark_code");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String site_value=bundle.getString("site_value");
        String check_time=	FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'pcb_version' set site_code=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
            database.execSQL(sql_up,new String[]{site_value,check_time,mfg,system_code,pre_date,kind});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Writes the bundle's "result" into the judge column, replacing the "Y" default that getList
     * inserted, and stamps check_time.
     */
    public static void upResult(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String system_code=bundle.getString("mark_code");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String result_value=bundle.getString("result");
        String check_time=FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'pcb_version' set judge=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
            database.execSQL(sql_up,new String[]{result_value,check_time,mfg,system_code,pre_date,kind});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Writes the bundle's duty_unit over the default that getList inserted, and stamps check_time.
     */
    public static void upDutyUnit(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String system_code=bundle.getString("mark_code");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String duty_unit=bundle.getString("duty_unit");
        String check_time=FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'pcb_version' set duty_unit=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
            database.execSQL(sql_up,new String[]{duty_unit,check_time,mfg,system_code,pre_date,kind});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Writes the bundle's duty_level over the default that getList inserted, and stamps
     * check_time.
     */
    public static void upDutyLevel(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String system_code=bundle.getString("mark_code");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String duty_level=bundle.getString("duty_level");
        String check_time=FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'pcb_version' set duty_level=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
            database.execSQL(sql_up,new String[]{duty_level,check_time,mfg,system_code,pre_date,kind});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Stores the saved photo path in photo1 when photo_position is "01", or in photo2 when it is
     * "02". Any other position, including a missing one, updates nothing, though the link is still
     * opened and closed.
     */
    public static void upPhoto(Context context, Bundle bundle){
        String mfg=bundle.getString("mfg");
        String system_code=bundle.getString("mark_code");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String savePath=bundle.getString("save_path");
        String photoPosition=bundle.getString("photo_position");
        String check_time=FormatModel.dataFormat(0);
        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            if ("01".equals(photoPosition)){
                //照片1
                String sql_up = "update 'pcb_version' set photo1=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
                database.execSQL(sql_up, new String[]{savePath,check_time,mfg, system_code, pre_date,kind});
            }
            // Both positions are tested separately rather than with else, but the values "01" and
            // "02" exclude each other, so at most one update runs.
            if ("02".equals(photoPosition)){
                //照片2
                String sql_up = "update 'pcb_version' set photo2=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
                database.execSQL(sql_up, new String[]{savePath, check_time,mfg, system_code, pre_date,kind});
            }
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    public static void upRemark(Context context,Bundle bundle) {
        String mfg=bundle.getString("mfg");
        String system_code=bundle.getString("mark_code");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String remark_value=bundle.getString("remark_value");
        String check_time=FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'pcb_version' set remark=?,check_time=? where mfg=? and system_code=? and pre_date=? and kind=?";
            database.execSQL(sql_up,new String[]{remark_value,check_time,mfg,system_code,pre_date,kind});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Marks the up_check_item row named by the bundle's "title" as checked with score 0. The
     * pcb_version query before it only supplies a row count for the log; the update runs whatever
     * that count is, even zero.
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
            String sql_up_cr="select * from 'pcb_version' where  mfg = ? and pre_date=? and kind = ?";
            cr_up=sql_up.rawQuery(sql_up_cr,new String[]{mfg,pre_date,kind});
            // The count is used only for logging; the cursor is closed in the finally block.
            LogModel.i(TAG,"cursor:"+cr_up.getCount());

            String sql_up_update="update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            sql_up.execSQL(sql_up_update,new Object[]{score,"Y",mfg,pre_date,kind,check_item});
        }finally {
            if (cr_up!=null)cr_up.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

}
