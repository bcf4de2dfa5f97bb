package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.entity.RelateDataEntity;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Related data of a unit (dn qc_relate) for RelateData11Fragment. Rows of type "s" are left out:
 * ElevatorData turns them into the special-function check rows.
 */
public class RelateData {

    private static final String TAG = "YT**RelateData";

    /**
     * The unit's qc_relate rows in _id order. Errors are only logged (the caller has no throws
     * clause); the list is then empty or partial.
     */
    public static List<RelateDataEntity> getList(Context context, String mfg) {
        List<RelateDataEntity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = DnDbHelper.getDBHelper(context).openLink();
            String sel = "select * from qc_relate where mfg=? and (type is null or type<>?) order by _id";
            cursor = sql.rawQuery(sel, new String[]{mfg, "s"});
            LogModel.i(TAG, "cursor:" + cursor.getCount());
            if (cursor.getCount() > 0) {
                int index_item = cursor.getColumnIndex("item");
                int index_name1 = cursor.getColumnIndex("name1");
                int index_spec1 = cursor.getColumnIndex("spec1");
                int index_name2 = cursor.getColumnIndex("name2");
                int index_spec2 = cursor.getColumnIndex("spec2");
                int index_type = cursor.getColumnIndex("type");
                while (cursor.moveToNext()) {
                    RelateDataEntity entity = new RelateDataEntity();
                    entity.setItem(cursor.getString(index_item));
                    entity.setName1(cursor.getString(index_name1));
                    entity.setSpec1(cursor.getString(index_spec1));
                    entity.setName2(cursor.getString(index_name2));
                    entity.setSpec2(cursor.getString(index_spec2));
                    entity.setType(cursor.getString(index_type));
                    list.add(entity);
                }
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            if (cursor != null) cursor.close();
            DnDbHelper.getDBHelper(context).closeLink();
        }
        return list;
    }
}
