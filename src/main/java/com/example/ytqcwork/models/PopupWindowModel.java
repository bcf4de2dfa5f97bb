package com.example.ytqcwork.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.App;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.entity.CheckedEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice popups anchored at a Button. A tap writes the choice into the button and dismisses the
 * popup; the caller sets its own OnDismissListener on the returned (already shown) window.
 */
public class PopupWindowModel {

    private static final String TAG = "YT**PopupWindowModel";

    /** 判定 **/
    public static PopupWindow setPopupJudge(Context context, Button button) {
        return showChoice(context, button, new String[]{"Y", "N", "X"});
    }

    /** 责任等级 **/
    public static PopupWindow setPopupGrade(Context context, Button button) {
        return showChoice(context, button, new String[]{"A", "B", "C"});
    }

    /** 结果 **/
    public static PopupWindow setPopupResult(Context context, Button button) {
        return showChoice(context, button, new String[]{"Y", "N"});
    }

    private static PopupWindow showChoice(Context context, final Button button, final String[] items) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.layout_popup_choice, null);
        ListView lv_choice = view.findViewById(R.id.lv_choice);
        lv_choice.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));

        int width = button.getWidth() > 0 ? button.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        lv_choice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogModel.i(TAG, "choice:" + items[position]);
                button.setText(items[position]);
                popupWindow.dismiss();
            }
        });
        popupWindow.showAsDropDown(button);
        return popupWindow;
    }

    /**
     * 责任单位 list for the bundle's el_type and qc_plan, using App as the context.
     */
    public static List<CheckedEntity> getList(Bundle bundle) {
        return getList(App.getInstance(), bundle);
    }

    /**
     * 责任单位: qc_duty_unit rows of the bundle's el_type whose gs column (qc_plan = PLAN_GS) or
     * mt column (otherwise) is "1" or "Y", in download order, all unchecked. Each name starts with
     * the 2-character unit code, e.g. "11工厂".
     */
    public static List<CheckedEntity> getList(Context context, Bundle bundle) {
        List<CheckedEntity> list = new ArrayList<>();
        String el_type = bundle.getString("el_type");
        String column = YTConstants.PLAN_GS.equals(bundle.getString(YTConstants.QC_PLAN)) ? "gs" : "mt";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DnDbHelper.getDBHelper(context).openLink();
            String sql = "select duty_depart from qc_duty_unit where el_type=? and (" + column + "=? or " + column + "=?) order by _id";
            cursor = database.rawQuery(sql, new String[]{el_type, "1", "Y"});
            while (cursor.moveToNext()) {
                list.add(new CheckedEntity(cursor.getString(0), false));
            }
        } finally {
            if (cursor != null) cursor.close();
            DnDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "el_type:" + el_type + "," + column + ",size:" + list.size());
        return list;
    }
}
