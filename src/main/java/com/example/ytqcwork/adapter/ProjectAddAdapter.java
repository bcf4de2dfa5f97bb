/*
 * Shows each CheckItemEntity as a read-only row of text views and sets no listeners, so row clicks
 * are left to the list. getView reuses a row's ViewHolder through the view tag and sets every text
 * and every visibility on each bind, so nothing from an earlier item stays on a recycled row. The
 * second judgement decides whether the duty unit and grade show, and the data field depends on
 * both the data unit and that judgement. PartCheckAdapterAdd reuses this class without changes.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.CheckItemEntity;

import java.util.List;

/**
 * Read-only rows of the added items (check_table_add) in AddProjectActivity. The activity opens
 * a row through the list's onItemClick, so the row has no clickable or focusable children.
 */
public class ProjectAddAdapter extends BaseAdapter {
    private static final String TAG = "YT**ProjectAddAdapter";
    /**
     * Used only to inflate rows.
     */
    private Context context;
    /**
     * Read directly by getCount, getItem and getView, with positions as indexes.
     */
    private List<CheckItemEntity> list;

    public ProjectAddAdapter(Context context, List<CheckItemEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift if items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views looked up once; a recycled row takes its holder back
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_add, null);
            holder = new ViewHolder();
            holder.tv_main = convertView.findViewById(R.id.tv_main); //大项
            holder.tv_code = convertView.findViewById(R.id.tv_code); //问题编码
            holder.tv_content = convertView.findViewById(R.id.tv_content); //问题内容
            holder.second_judge = convertView.findViewById(R.id.second_judge); //复判
            holder.et_data = convertView.findViewById(R.id.et_data); //实测数据
            holder.data_unit = convertView.findViewById(R.id.data_unit); //数据单位
            holder.duty_unit = convertView.findViewById(R.id.duty_unit); //责任单位
            holder.duty_grade = convertView.findViewById(R.id.duty_grade); //责任等级
            holder.et_remark = convertView.findViewById(R.id.et_remark); //备注
            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1); //照片1
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2); //照片2
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CheckItemEntity entity = list.get(position);
        holder.tv_main.setText(textOf(entity.getMain_item()));
        holder.tv_code.setText(textOf(entity.getBad_coder()));
        holder.tv_content.setText(textOf(entity.getBad_item()));
        // The data text is set even when the field is hidden below, so a hidden field never keeps
        // old text.
        holder.et_data.setText(textOf(entity.getData()));
        holder.data_unit.setText(textOf(entity.getData_unit()));
        holder.duty_unit.setText(textOf(entity.getDuty_unit()));
        holder.duty_grade.setText(textOf(entity.getDuty_grade()));
        holder.et_remark.setText(textOf(entity.getRemark()));

        // An empty judgement shows "Y"; only "N" shows the duty unit and grade.
        String judge = entity.getSecond_judge();
        // Null or "" shows "Y", while any other value shows as it is. The check is case-sensitive,
        // so "n" or "" leaves the duty views hidden but keeping their space.
        holder.second_judge.setText(TextUtils.isEmpty(judge) ? "Y" : judge);
        if ("N".equals(judge)) {
            holder.duty_unit.setVisibility(View.VISIBLE);
            holder.duty_grade.setVisibility(View.VISIBLE);
        } else {
            holder.duty_unit.setVisibility(View.INVISIBLE);
            holder.duty_grade.setVisibility(View.INVISIBLE);
        }
        // Data shows only with a unit and not for judgement "X".
        if (TextUtils.isEmpty(entity.getData_unit()) || "X".equals(judge)) {
            // With unit "mm", judgement "Y" shows the data and "X" hides it. With no unit it is
            // hidden whatever the judgement.
            holder.et_data.setVisibility(View.INVISIBLE);
        } else {
            holder.et_data.setVisibility(View.VISIBLE);
        }

        // Any non-empty photo value counts as taken; null or "" shows the take-photo label.
        holder.bt_photo1.setText(TextUtils.isEmpty(entity.getPhoto1()) ? "拍照1" : "完成拍照");
        holder.bt_photo2.setText(TextUtils.isEmpty(entity.getPhoto2()) ? "拍照2" : "完成拍照");
        return convertView;
    }

    /**
     * Maps null and "" to "" and returns any other value unchanged, so setText never gets null.
     */
    private String textOf(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * All fields are TextView, including the photo and judgement views, because only setText and
     * setVisibility are called on them.
     */
    private class ViewHolder {
        TextView tv_main;
        TextView tv_code;
        TextView tv_content;
        TextView second_judge;
        TextView et_data;
        TextView data_unit;
        TextView duty_unit;
        TextView duty_grade;
        TextView et_remark;
        TextView bt_photo1;
        TextView bt_photo2;
    }
}
