/*
 * Adapts a list of QuestionEntity items to item_question rows. getView inflates a row, or reuses a
 * recycled one, and caches its six child views in a ViewHolder stored as the row's tag. The
 * adapter keeps a click callback and offers a lookup of a visible row by position.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.QuestionEntity;

import java.util.List;

public class QuestionAdapter extends BaseAdapter {
    private static final String TAG = "YT**QuestionAdapter";
    private Context context; //上下文
    /**
     * Held by reference; getCount and getItem read it directly, so out-of-range positions throw
     * from List.get.
     */
    private List<QuestionEntity> list; //请求数据
    private OnClickCallBack onClickCallBack;

    public QuestionAdapter(Context context, List<QuestionEntity> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 控件点击回调
     */
    public interface OnClickCallBack {
        public void onClick(View view, Bundle b);
    }

    /**
     * 设置回调
     *
     * @param onClickCallBack
     */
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
        // The id of an item is its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when no recycled view is given. A recycled view already
        // carries its holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_question, null); //新布局
            holder = new ViewHolder();
            holder.tv_point = convertView.findViewById(R.id.tv_point);
            holder.bt_level = convertView.findViewById(R.id.bt_level);
            holder.et_reason = convertView.findViewById(R.id.et_reason);
            holder.et_object = convertView.findViewById(R.id.et_object);
            holder.et_name = convertView.findViewById(R.id.et_name);
            holder.et_phone = convertView.findViewById(R.id.et_phone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); //设置holder显示不同的地方
        }

        return convertView;
    }

    /**
     * Looks up a child only when position is at or after the first visible row. The Bundle
     * argument is not read.
     */
    public void notifyPositionChange(ListView lv, int position, Bundle b) {
        //获取可见第一个item的index
        int firstVisible = lv.getFirstVisiblePosition();
        if (position - firstVisible >= 0) {
            lv.getChildAt(position);
        }
    }

    private class ViewHolder {
        TextView tv_point;
        Button bt_level;
        EditText et_reason;
        EditText et_object;
        EditText et_name;
        EditText et_phone;
    }
}
