package com.example.ytqcwork.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhoneModel;

/**
 * Device id and the downloaded user row (dn qc_mob) for the login screen.
 */
public class UserData {

    private static final String TAG = "YT**UserData";

    /**
     * The Android ID, used as the device id everywhere.
     */
    public static String getImei(Context context) {
        return PhoneModel.GetPhoneManage(context)[0];
    }

    /**
     * [0] = device id (Android ID), [1] = sim, [2] = imsi: the triple of PhoneModel.GetPhoneManage.
     */
    public static String[] getPhoneInfo(Context context) {
        return PhoneModel.GetPhoneManage(context);
    }

    /**
     * Reads the first qc_mob row. The bundle is never null: flag is "1" when a row exists
     * (then employee_no, sdate, imei, imei2, auth and version are filled) and "0" otherwise.
     */
    public static Bundle getUserInfo(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("flag", "0");
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = DnDbHelper.getDBHelper(context).openLink();
            String sel = "select * from qc_mob";
            cursor = sql.rawQuery(sel, new String[]{});
            LogModel.i(TAG, "qc_mob:" + cursor.getCount());
            if (cursor.moveToFirst()) {
                bundle.putString("flag", "1");
                bundle.putString("employee_no", cursor.getString(cursor.getColumnIndex("employee_no")));
                bundle.putString("sdate", cursor.getString(cursor.getColumnIndex("sdate")));
                bundle.putString("imei", cursor.getString(cursor.getColumnIndex("imei")));
                bundle.putString("imei2", cursor.getString(cursor.getColumnIndex("imei2")));
                bundle.putString("auth", cursor.getString(cursor.getColumnIndex("auth")));
                bundle.putString("version", cursor.getString(cursor.getColumnIndex("version")));
            }
        } finally {
            if (cursor != null) cursor.close();
            DnDbHelper.getDBHelper(context).closeLink();
        }
        return bundle;
    }
}
