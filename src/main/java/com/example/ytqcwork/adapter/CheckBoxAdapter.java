package com.example.ytqcwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list of CheckedEntity rows (check box + name). A tap anywhere on a row toggles it.
 * getCheckBoxIDList() holds the names of the checked rows, starting with the rows built checked.
 */
public class CheckBoxAdapter extends BaseAdapter {
    private static final String TAG = "YT**CheckBoxAdapter";
    private Context mContext;
    private List<CheckedEntity> entityList;
    private List<String> checkBoxIDList;

    public CheckBoxAdapter(Context context, List<CheckedEntity> entityList) {
        this.mContext = context;
        this.entityList = entityList;
        checkBoxIDList = new ArrayList<String>();
        for (CheckedEntity entity : entityList) {
            if (entity.isChecked()) {
                checkBoxIDList.add(entity.getName());
            }
        }
    }

    /**
     * Names of the checked rows, in the order they were checked. Never null; empty when nothing is
     * checked.
     */
    public List<String> getCheckBoxIDList() {
        return checkBoxIDList;
    }

    @Override
    public int getCount() {
        return entityList.size();
    }

    @Override
    public Object getItem(int position) {
        return entityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_checkbox, null);
            holder = new ViewHolder();
            holder.cb = convertView.findViewById(R.id.cb);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CheckedEntity entity = entityList.get(position);
        holder.tv_name.setText(entity.getName());
        // Set on every bind, because a recycled row keeps the state of the row it showed before.
        holder.cb.setChecked(entity.isChecked());

        // The check box itself is not clickable, so the whole row toggles it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !entity.isChecked();
                entity.setChecked(checked);
                holder.cb.setChecked(checked);
                String name = entity.getName();
                if (checked) {
                    if (!checkBoxIDList.contains(name)) {
                        checkBoxIDList.add(name);
                    }
                } else {
                    checkBoxIDList.remove(name);
                }
                LogModel.i(TAG, "checked:" + checkBoxIDList.toString());
            }
        });
        return convertView;
    }

    private class ViewHolder {
        CheckBox cb;
        TextView tv_name;
    }
}
