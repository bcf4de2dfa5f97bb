/*
 * Shows each RelateDataEntity as a read-only row with an item and two name/spec pairs, and sets no
 * listeners. getView reuses a row's ViewHolder through the view tag and sets all five texts on
 * each bind, so a recycled row shows no text left from an earlier item.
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
import com.example.ytqcwork.entity.RelateDataEntity;

import java.util.List;

/**
 * Related data of the elevator (qc_relate): item with two name/spec pairs. Display only.
 */
public class RelateDataAdapter extends BaseAdapter {
    private static final String TAG = "YT**RelateDataAdapter";
    private Context context;
    /**
     * Read directly by getCount, getItem and getView.
     */
    private List<RelateDataEntity> list;

    public RelateDataAdapter(Context context, List<RelateDataEntity> list) {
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
        // Ids are positions, so they shift if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once, when a row is first inflated, and later found again through
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_relate_data, null);
            holder = new ViewHolder();
            holder.tv_item = convertView.findViewById(R.id.tv_item); //项目
            holder.tv_name1 = convertView.findViewById(R.id.tv_name1);
            holder.tv_spec1 = convertView.findViewById(R.id.tv_spec1);
            holder.tv_name2 = convertView.findViewById(R.id.tv_name2);
            holder.tv_spec2 = convertView.findViewById(R.id.tv_spec2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RelateDataEntity entity = list.get(position);
        holder.tv_item.setText(textOf(entity.getItem()));
        holder.tv_name1.setText(textOf(entity.getName1()));
        holder.tv_spec1.setText(textOf(entity.getSpec1()));
        holder.tv_name2.setText(textOf(entity.getName2()));
        holder.tv_spec2.setText(textOf(entity.getSpec2()));
        return convertView;
    }

    /**
     * Maps null and "" to "" so setText always gets a non-null string, for example null becomes ""
     * and "A1" stays "A1".
     */
    private String textOf(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Holds the five views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView tv_item;
        TextView tv_name1;
        TextView tv_spec1;
        TextView tv_name2;
        TextView tv_spec2;
    }
}
