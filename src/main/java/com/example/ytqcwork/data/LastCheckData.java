/*
 * Reads and edits the rows of the last_check_record table in the database that UpDbHelper opens,
 * and marks the matching item in up_check_item as checked. Every method reads its keys from a
 * Bundle (mfg, pre_date and kind, plus code for the per-item edits), so one record set is always
 * picked by those three values and a single item by its bad_code. getList builds LastCheckEntity
 * objects for display. The three update methods each write into one such row, and setResult closes
 * out the check item. Each method opens the link itself and releases it in a finally block, so
 * none of them depends on another having run first.
 */
package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.LastCheckEntity;
import com.example.ytqcwork.models.FormatModel;

import java.util.ArrayList;
import java.util.List;

public class LastCheckData {

    private static final String TAG="YT**LastCheckData";

    /**
     * Returns one LastCheckEntity per last_check_record row that matches the bundle's mfg,
     * pre_date and kind, carrying both the previous reading (last_data, last_check_time) and the
     * current one (data, result). When nothing matches, the list comes back empty, never null.
     */
    public static List<LastCheckEntity>getList(Context context,Bundle bundle){
        List<LastCheckEntity>list=new ArrayList<>();
        Cursor cr_up=null;
        try {
            // Every openLink here is paired with the closeLink in the finally block, so the link
            // is released even if the query or a column read throws.
            SQLiteDatabase sql_up= UpDbHelper.getDBHelper(context).openLink();
            String mfg=bundle.getString("mfg");
            String pre_date=bundle.getString("pre_date");
            String kind=bundle.getString("kind");

            // Computed once before the loop, so every entity in one call gets the same current
            // time, whatever the rows hold.
            String current_time=FormatModel.dataFormat(0);

            String sql_cr = "select * from 'last_check_record' where mfg=? and pre_date=? and kind=? " ;
            // Android's rawQuery rejects null selection arguments, so a bundle missing mfg,
            // pre_date or kind makes this call throw instead of returning an empty list.
            cr_up = sql_up.rawQuery(sql_cr, new String[]{mfg,pre_date,kind});

            // Column indexes are looked up once per query rather than once per row; a column name
            // that is not in the table gives index -1, and reading it in the loop would throw.
            if (cr_up.getCount()>0){
                //有点检表的数据
                int index_code=cr_up.getColumnIndex("bad_code");
                int index_content=cr_up.getColumnIndex("bad_content");
                int index_last_result=cr_up.getColumnIndex("last_data");  //上次点检结果
                int index_result=cr_up.getColumnIndex("result");    //本次点检结果
                int index_current_result=cr_up.getColumnIndex("data");     //本次点检结果
                int index_remark=cr_up.getColumnIndex("remark");
                int index_last_time=cr_up.getColumnIndex("last_check_time");

                while (cr_up.moveToNext()){
                    LastCheckEntity entity=new LastCheckEntity();
                    String code=cr_up.getString(index_code);
                    entity.setCode(code);
                    String content=cr_up.getString(index_content);
                    entity.setContent(content);
                    String last_result=cr_up.getString(index_last_result);
                    entity.setLast_data(last_result);
                    String last_time=cr_up.getString(index_last_time);
                    entity.setLast_time(last_time);

                    String current_result=cr_up.getString(index_current_result);
                    entity.setCurrent_data(current_result);
                    String result =cr_up.getString(index_result);
                    entity.setResult(result);
                    // Unlike the other fields, the current time does not come from the row but
                    // from the timestamp taken at the start of the call.
                    entity.setCurrent_time(current_time);
                    list.add(entity);
                }
            }

        }finally {
            if (cr_up!=null)cr_up.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }

        return list;
    }

    /**
     * Writes the current reading and result for the single item whose bad_code equals the bundle's
     * "code". Unlike upResult and upData, the check_time written here is taken from the bundle
     * rather than generated, so the caller decides the stamp. If no row matches, the update
     * changes nothing and raises no error.
     */
    public static void upItem(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String kind=bundle.getString("kind");
        String pre_date=bundle.getString("pre_date");
        String code=bundle.getString("code");
        String current_data=bundle.getString("current_data");
        String result=bundle.getString("result");
        String check_time=bundle.getString("check_time");

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'last_check_record' set data=? ,result=?,check_time=?where mfg=? and kind=? and pre_date=? and bad_code=?";
            database.execSQL(sql_up,new String[]{current_data,result,check_time,mfg,kind,pre_date,code});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Changes only the result column of one item and stamps check_time with
     * FormatModel.dataFormat(0). The data column is left untouched, so a result and a reading can
     * be saved separately.
     */
    public static void upResult(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String kind=bundle.getString("kind");
        String pre_date=bundle.getString("pre_date");
        String code=bundle.getString("code");
        String result=bundle.getString("result");
        String check_time= FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'last_check_record' set result=?,check_time=?where mfg=? and kind=? and pre_date=? and bad_code=?";
            database.execSQL(sql_up,new String[]{result,check_time,mfg,kind,pre_date,code});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Changes only the data column of one item. The value is read from the bundle key "data", not
     * "current_data" as in upItem, so callers must use the key that matches the method they call.
     */
    public static void upData(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String kind=bundle.getString("kind");
        String pre_date=bundle.getString("pre_date");
        String code=bundle.getString("code");
        String current_data=bundle.getString("data");
        String check_time= FormatModel.dataFormat(0);

        try {
            SQLiteDatabase database= UpDbHelper.getDBHelper(context).openLink();
            String sql_up="update 'last_check_record' set data=?,check_time=?where mfg=? and kind=? and pre_date=? and bad_code=?";
            database.execSQL(sql_up,new String[]{current_data,check_time,mfg,kind,pre_date,code});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Marks the up_check_item row whose check_item equals the bundle's "title" as checked
     * (is_check = "Y") for this mfg, pre_date and kind. It does not look at last_check_record at
     * all.
     */
    public static void setResult(Context context,Bundle bundle){
        String mfg=bundle.getString("mfg");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String check_item=bundle.getString("title");
        int score=0;
        try {
            SQLiteDatabase sql_up= UpDbHelper.getDBHelper(context).openLink();
            String sql_up_update="update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            // The score bound here is always 0, so each call overwrites any earlier score for that
            // item with 0.
            sql_up.execSQL(sql_up_update,new Object[]{score,"Y",mfg,pre_date,kind,check_item});
        }finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

}
