/*
 * Binds a list of ProjectChildEntity rows to the lv_project_child row layout. getView inflates a
 * row or reuses a recycled one, keeping its views in a ViewHolder stored as the row's tag, and
 * then refreshView copies the entity's fields into that row. The param and second_judge values
 * decide whether the data and duty fields are visible. The adapter keeps the caller's list
 * reference, so the count and rows follow that list each time the list view asks for them.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.ProjectChildEntity;

import java.util.List;

public class ProjectChildAdapter extends BaseAdapter {

    private static final String TAG="YT**ProjectChildAdapter";
    private Context context;
    /**
     * Held by reference as passed in, so any change the caller makes to this list shows up the
     * next time the list view asks for its count or rows.
     */
    private List<ProjectChildEntity> list;

    public ProjectChildAdapter(Context context, List<ProjectChildEntity> list) {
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
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // With a null parent, the XML layout parameters of the row's root are not resolved
            // against the list view.
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_project_child, null);
            holder = new ViewHolder();
            holder.ll_item = convertView.findViewById(R.id.ll_item);
            holder.tv_code = convertView.findViewById(R.id.tv_code);
            holder.tv_content = convertView.findViewById(R.id.tv_content);
            holder.et_data = convertView.findViewById(R.id.et_data);
            holder.data_unit = convertView.findViewById(R.id.data_unit);
            holder.second_judge = convertView.findViewById(R.id.second_judge);
            holder.duty_unit = convertView.findViewById(R.id.duty_unit);
            holder.duty_grade = convertView.findViewById(R.id.duty_grade);
            holder.et_remark = convertView.findViewById(R.id.et_remark);
            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1);
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2);
            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            // Recycled rows only ever come from this adapter's inflation above, so the tag is
            // always a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        ProjectChildEntity projectChildEntity = list.get(position);
        // Every field is rebound on each call, so a recycled row never keeps text or visibility
        // from the entity it showed before.
        refreshView(projectChildEntity, holder);

        return convertView;
    }

    private class ViewHolder {
        LinearLayout ll_item;
        TextView tv_code;
        TextView tv_content;
        TextView et_data;
        TextView data_unit;
        TextView second_judge;
        TextView duty_unit;
        TextView duty_grade;
        TextView et_remark;
        TextView bt_photo1;
        TextView bt_photo2;
    }

    /**
     * Each text field is written in both branches, and TextUtils.isEmpty is true for null as well
     * as "", so a null getter result shows as a blank field rather than the recycled row's old
     * text.
     */
    private void refreshView(ProjectChildEntity entity, ViewHolder holder) {
        String remark = entity.getRemark();
        if (TextUtils.isEmpty(remark)) {
            holder.et_remark.setText("");
        } else {
            holder.et_remark.setText(remark);
        }

        String data = entity.getData();
        if (TextUtils.isEmpty(data)) {
            holder.et_data.setText("");
        } else {
            holder.et_data.setText(data);
        }

        String code = entity.getBad_coder();
        if (TextUtils.isEmpty(code)) {
            holder.tv_code.setText("");
        } else {
            holder.tv_code.setText(code);
        }

        String content = entity.getBad_item();
        if (TextUtils.isEmpty(content)) {
            holder.tv_content.setText("");
        } else {
            holder.tv_content.setText(content);
        }

        String unit = entity.getDuty_unit();
        if (TextUtils.isEmpty(unit)) {
            holder.duty_unit.setText("");
        } else {
            holder.duty_unit.setText(unit);
        }

        String grade = entity.getDuty_grade();
        if (TextUtils.isEmpty(grade)) {
            holder.duty_grade.setText("");
        } else {
            holder.duty_grade.setText(grade);
        }

        // The param value serves as the data unit, and its presence decides whether the data field
        // can be seen: for example, "mm" shows the unit "mm" and makes the data field visible,
        // while an empty param blanks the unit and hides the data field.
        String data_unit = entity.getParam();
        if (TextUtils.isEmpty(data_unit)) {
            holder.data_unit.setText("");
            holder.et_data.setVisibility(View.INVISIBLE);
        } else {
            holder.data_unit.setText(data_unit);
            holder.et_data.setVisibility(View.VISIBLE);
        }

        // An empty second_judge shows "Y", hides the duty fields as "Y" does and leaves the data
        // field with the visibility the step above gave it.
        String state = entity.getSecond_judge();
        if (TextUtils.isEmpty(state)) {
            holder.second_judge.setText("Y");
            holder.duty_unit.setVisibility(View.INVISIBLE);
            holder.duty_grade.setVisibility(View.INVISIBLE);
        } else {
            holder.second_judge.setText(state);
            // Only "N" shows the duty unit and grade fields; "Y" and any other value hide them.
            if ("N".equals(state)) {
                holder.duty_unit.setVisibility(View.VISIBLE);
                holder.duty_grade.setVisibility(View.VISIBLE);
            } else {
                holder.duty_unit.setVisibility(View.INVISIBLE);
                holder.duty_grade.setVisibility(View.INVISIBLE);
            }

            // "X" hides the data field whatever param holds, and any other non-empty state applies
            // the param rule again: state "N" with param "mm" leaves the data field visible, and
            // state "N" with an empty param hides it.
            if ("X".equals(state)) {
                holder.et_data.setVisibility(View.INVISIBLE);
            } else {
                if(data_unit != null && data_unit.length() >0 ){
                    holder.et_data.setVisibility(View.VISIBLE);
                }else{
                    holder.et_data.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Each photo button shows its own take-photo label until its photo value is non-empty, and
        // then shows the shared done label.
        if (TextUtils.isEmpty(entity.getPhoto1())) {
            holder.bt_photo1.setText("拍照1");
        } else {
            holder.bt_photo1.setText("完成拍照");
        }

        if (TextUtils.isEmpty(entity.getPhoto2())) {
            holder.bt_photo2.setText("拍照2");
        } else {
            holder.bt_photo2.setText("完成拍照");
        }

        // Only the first photo button's background reflects isNeedPhoto: yellow when a photo is
        // needed, gray otherwise.
        if (entity.isNeedPhoto()) {
            holder.bt_photo1.setBackgroundResource(R.drawable.shape_bt_yellow);
        } else {
            holder.bt_photo1.setBackgroundResource(R.drawable.shape_bt_gray);
        }
    }
}
