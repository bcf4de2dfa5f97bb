package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.RemedyProjectEntity;

import java.util.List;

/**
 * Read-only rows of the added remedy items (spe_main_add) in AddRemedyActivity. The activity opens
 * a row through the list's onItemClick, so the row has no clickable or focusable children.
 */
public class RemedyProjectAddAdapter extends BaseAdapter {
    private static final String TAG = "YT**RemedyProjectAddAdapter";
    private Context context; //上下文
    private List<RemedyProjectEntity> list; //请求数据

    /**
     * bundle is the activity's bundle (mfg, kind, pre_date, title); the rows need nothing from it.
     */
    public RemedyProjectAddAdapter(Context context, List<RemedyProjectEntity> list, Bundle bundle) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_remedy_add, null);
            holder = new ViewHolder();
            holder.tv_code = convertView.findViewById(R.id.tv_code); //编码
            holder.tv_content = convertView.findViewById(R.id.tv_content); //工程内容
            holder.sp_state = convertView.findViewById(R.id.sp_state); //复查判定
            holder.duty_unit = convertView.findViewById(R.id.duty_unit); //责任单位
            holder.duty_grade = convertView.findViewById(R.id.duty_grade); //责任等级
            holder.tv_bad_code = convertView.findViewById(R.id.tv_bad_code); //问题编码
            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1); //照片1
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2); //照片2
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RemedyProjectEntity entity = list.get(position);
        holder.tv_code.setText(textOf(entity.getCode()));
        holder.tv_content.setText(textOf(entity.getContent()));
        holder.duty_unit.setText(textOf(entity.getUnit()));
        holder.duty_grade.setText(textOf(entity.getGrade()));
        String bad_code = entity.getBad_code();
        // A missing bad code displays the fixed default code, as in RemedyProjectAdapter.
        holder.tv_bad_code.setText(TextUtils.isEmpty(bad_code) ? "QX1301" : bad_code);

        // An empty state shows "Y"; only "N" shows the duty unit and grade.
        String state = entity.getState();
        holder.sp_state.setText(TextUtils.isEmpty(state) ? "Y" : state);
        if ("N".equals(state)) {
            holder.duty_unit.setVisibility(View.VISIBLE);
            holder.duty_grade.setVisibility(View.VISIBLE);
        } else {
            holder.duty_unit.setVisibility(View.INVISIBLE);
            holder.duty_grade.setVisibility(View.INVISIBLE);
        }

        holder.bt_photo1.setText(TextUtils.isEmpty(entity.getPhoto1()) ? "拍照1" : "完成拍照");
        holder.bt_photo2.setText(TextUtils.isEmpty(entity.getPhoto2()) ? "拍照2" : "完成拍照");
        return convertView;
    }

    private String textOf(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    private class ViewHolder {
        TextView tv_code;
        TextView tv_content;
        TextView sp_state;
        TextView duty_unit;
        TextView duty_grade;
        TextView tv_bad_code;
        TextView bt_photo1;
        TextView bt_photo2;
    }
}
