/*
 * Binds last-check rows to a ListView, each showing the previous reading and time beside an
 * editable current reading and a result button. The edit box writes its text into the row's entity
 * when it loses focus, then reports it. The result button forces that focus loss before its own
 * event. Both events go through one OnClickCallBack with a per-bind Bundle keyed by the row's
 * code.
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
import com.example.ytqcwork.entity.LastCheckEntity;

import java.util.List;

/**
 * Last self-check rows. The current data is reported when its field loses focus ("code", "data");
 * the result button is forwarded on click ("code").
 */
public class LastCheckAdapter extends BaseAdapter {
    private static final String TAG = "YT**LastCheckAdapter";
    private Context context;
    private List<LastCheckEntity> list;
    /**
     * Null until setOnClickCallBack runs. The entity is still updated without it; only the reports
     * are skipped.
     */
    private OnClickCallBack onClickCallBack;

    public LastCheckAdapter(Context context, List<LastCheckEntity> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 控件点击回调
     */
    public interface OnClickCallBack {
        void onClick(View view, Bundle backBundle);
    }

    public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_last_check, null);
            holder = new ViewHolder();
            holder.tv_code = convertView.findViewById(R.id.tv_code); //问题编码
            holder.tv_content = convertView.findViewById(R.id.tv_content); //检查内容
            holder.tv_last_data = convertView.findViewById(R.id.tv_last_data); //上次数据
            holder.tv_last_time = convertView.findViewById(R.id.tv_last_time); //上次时间
            holder.et_current_data = convertView.findViewById(R.id.et_current_data); //本次数据
            holder.sp_result = convertView.findViewById(R.id.sp_result); //本次结果
            holder.tv_current_time = convertView.findViewById(R.id.tv_current_time); //本次时间
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LastCheckEntity entity = list.get(position);
        holder.tv_code.setText(textOf(entity.getCode()));
        holder.tv_content.setText(textOf(entity.getContent()));
        holder.tv_last_data.setText(textOf(entity.getLast_data()));
        holder.tv_last_time.setText(textOf(entity.getLast_time()));
        // Reading current_data back from the entity makes a recycled row show the value saved at
        // its last focus loss, not the previous row's text.
        holder.et_current_data.setText(textOf(entity.getCurrent_data()));
        holder.sp_result.setText(textOf(entity.getResult()));
        holder.tv_current_time.setText(textOf(entity.getCurrent_time()));

        // Shared by both listeners of this bind. After a focus loss has put "data" in it, a later
        // result click sends that key too.
        final Bundle b = new Bundle();
        b.putString("code", entity.getCode());

        holder.et_current_data.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss reports; gaining focus does nothing. Example: typing 12.5 and
                // tapping elsewhere stores "12.5" in the entity and sends code plus data=12.5.
                if (!hasFocus) {
                    String data = holder.et_current_data.getText().toString();
                    entity.setCurrent_data(data);
                    b.putString("data", data);
                    // The edit box itself is passed as the view, so the receiver can tell this
                    // event from a result click.
                    if (onClickCallBack != null) onClickCallBack.onClick(holder.et_current_data, b);
                }
            }
        });
        holder.sp_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first saves a pending data edit of this row.
                holder.et_current_data.clearFocus();
                // Passes sp_result as the view. The result text shown on it changes only when
                // getView binds the row again from the entity.
                if (onClickCallBack != null) onClickCallBack.onClick(holder.sp_result, b);
            }
        });
        return convertView;
    }

    private String textOf(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    private class ViewHolder {
        TextView tv_code;
        TextView tv_content;
        TextView tv_last_data;
        TextView tv_last_time;
        EditText et_current_data;
        Button sp_result;
        TextView tv_current_time;
    }
}
