/*
 * Binds circuit-board rows to a ListView, one PCBEntity each, with edit fields for the site code
 * and remark and buttons for the result, duty unit and two photos. Each bind creates one Bundle
 * holding the board's system code and row position, and all listeners of that row share it. Button
 * clicks clear focus from both edit fields before calling the callback, so a site or remark save
 * runs first and adds its value to the Bundle.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.PCBEntity;

import java.util.List;

/**
 * Circuit-board rows. Every event carries "mark_code" (the board's system code) and "position";
 * the site and remark fields report on focus loss with "site_value" / "remark_value".
 */
public class PCBAdapter extends BaseAdapter {
    private static final String TAG = "YT**PCBAdapter";
    private Context context;
    private List<PCBEntity> list;
    /**
     * Null until setClickCallBack runs. Without it the focus listener still writes edits into the
     * entity.
     */
    private ClickCallBack clickCallBack;

    public PCBAdapter(Context context, List<PCBEntity> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 控件点击回调
     */
    public interface ClickCallBack {
        void onClick(View view, Bundle bundle);
    }

    public void setClickCallBack(ClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pcb, null);
            holder = new ViewHolder();
            holder.tv_type = convertView.findViewById(R.id.tv_type); //电路板类型
            holder.tv_system = convertView.findViewById(R.id.tv_system); //系统编码
            holder.tv_bad_code = convertView.findViewById(R.id.tv_bad_code); //问题编码
            holder.et_site = convertView.findViewById(R.id.et_site); //现场编码
            holder.sp_result = convertView.findViewById(R.id.sp_result); //判定
            holder.duty_unit = convertView.findViewById(R.id.duty_unit); //责任单位
            holder.duty_grade = convertView.findViewById(R.id.duty_grade); //责任等级
            holder.et_remark = convertView.findViewById(R.id.et_remark); //备注
            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1); //照片1
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2); //照片2
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PCBEntity entity = list.get(position);
        holder.tv_type.setText(textOf(entity.getType()));
        holder.tv_system.setText(textOf(entity.getSystem()));
        holder.tv_bad_code.setText(textOf(entity.getBad_code()));
        holder.et_site.setText(textOf(entity.getSite()));
        // duty_unit and duty_grade are filled on every bind, but they are shown only for result N,
        // which is set below.
        holder.duty_unit.setText(textOf(entity.getUnit()));
        holder.duty_grade.setText(textOf(entity.getLevel()));
        holder.et_remark.setText(textOf(entity.getRemark()));

        // An empty result shows "Y"; only "N" shows the duty unit and grade.
        String result = textOf(entity.getResult());
        // Example: a result of null, "" or "null" becomes "" through textOf and shows Y, yet the
        // entity keeps its empty value.
        if (result.length() == 0) {
            holder.sp_result.setText("Y");
        } else {
            holder.sp_result.setText(result);
        }
        // The check uses the cleaned result, so the empty case shown as Y still hides the duty
        // views. INVISIBLE keeps their space, so the row layout does not shift.
        if ("N".equals(result)) {
            holder.duty_unit.setVisibility(View.VISIBLE);
            holder.duty_grade.setVisibility(View.VISIBLE);
        } else {
            holder.duty_unit.setVisibility(View.INVISIBLE);
            holder.duty_grade.setVisibility(View.INVISIBLE);
        }

        // Any stored photo value that is non-empty and not "null" switches the button text to
        // 完成拍照.
        holder.bt_photo1.setText(textOf(entity.getPhoto1()).length() == 0 ? "拍照1" : "完成拍照");
        holder.bt_photo2.setText(textOf(entity.getPhoto2()).length() == 0 ? "拍照2" : "完成拍照");

        final Bundle b = new Bundle();
        b.putString("mark_code", entity.getSystem());
        // The index at bind time, which the callback receives to find this row in the list.
        b.putInt("position", position);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first saves a pending site or remark edit of this row.
                holder.et_site.clearFocus();
                holder.et_remark.clearFocus();
                // v tells which of the four buttons was pressed, since they share this listener
                // and this Bundle.
                if (clickCallBack != null) clickCallBack.onClick(v, b);
            }
        };
        holder.duty_unit.setOnClickListener(clickListener);
        holder.sp_result.setOnClickListener(clickListener);
        holder.bt_photo1.setOnClickListener(clickListener);
        holder.bt_photo2.setOnClickListener(clickListener);

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                // The cast holds because this listener is set only on the two EditText fields.
                String value = ((EditText) v).getText().toString();
                switch (v.getId()) {
                    case R.id.et_site:
                        entity.setSite(value);
                        b.putString("site_value", value);
                        break;
                    case R.id.et_remark:
                        entity.setRemark(value);
                        b.putString("remark_value", value);
                        break;
                    default:
                        return;
                }
                // Because b is shared, a remark report still carries any site_value put there
                // earlier in this bind, and the other way round.
                if (clickCallBack != null) clickCallBack.onClick(v, b);
            }
        };
        holder.et_site.setOnFocusChangeListener(focusListener);
        // Set on each bind, replacing the previous row's listener on a recycled view, so a save
        // always goes to the entity now shown.
        holder.et_remark.setOnFocusChangeListener(focusListener);
        return convertView;
    }

    /**
     * PCBData stores a NULL column of an existing row as the text "null"; it shows as empty.
     */
    private String textOf(String value) {
        // Example: null, "" and "null" all give "", and any other text passes through unchanged.
        return TextUtils.isEmpty(value) || "null".equals(value) ? "" : value;
    }

    private class ViewHolder {
        TextView tv_type;
        TextView tv_system;
        TextView tv_bad_code;
        EditText et_site;
        Button sp_result;
        Button duty_unit;
        TextView duty_grade;
        EditText et_remark;
        Button bt_photo1;
        Button bt_photo2;
    }
}
