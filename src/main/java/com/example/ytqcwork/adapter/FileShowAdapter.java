/*
 * Lists attached file names in a ListView, one row per string, each showing the name with a delete
 * button beside it. Each bind builds a Bundle holding that row's name and one listener shared by
 * both views. The callback receives the same Bundle either way and tells a tap on the name from a
 * delete by the clicked view.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.ytqcwork.R;

import java.util.List;

/**
 * Attached file names (short names, no directory). Tapping the name or the delete button sends
 * the name under "file" to the callback.
 */
public class FileShowAdapter extends BaseAdapter {
    private static final String TAG = "YT**FileShowAdapter";
    private Context context;
    private List<String> list;
    /**
     * Null until setOnClickCallBack is called, so clicks before then do nothing.
     */
    private OnClickCallBack onClickCallBack;

    public FileShowAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 控件点击回调
     */
    public interface OnClickCallBack {
        void onClick(View v, Bundle callBackBundle);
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
        // Returns that row's file name String.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_show, null);
            holder = new ViewHolder();
            holder.tv_file = convertView.findViewById(R.id.tv_file); //文件名
            holder.bt_delete = convertView.findViewById(R.id.bt_delete); //删除
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String file = list.get(position);
        holder.tv_file.setText(file);

        // Built anew on each bind, so a recycled row never reports the name it showed before.
        final Bundle b = new Bundle();
        b.putString("file", file);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is either tv_file or bt_delete, and it is the only way a receiver can tell the
                // two taps apart, since b is the same for both.
                if (onClickCallBack != null) onClickCallBack.onClick(v, b);
            }
        };
        holder.tv_file.setOnClickListener(listener);
        holder.bt_delete.setOnClickListener(listener);
        return convertView;
    }

    private class ViewHolder {
        TextView tv_file;
        Button bt_delete;
    }
}
