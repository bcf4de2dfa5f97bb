/*
 * Shows ProjectParentEntity rows for display only, using the lv_project_parent01 layout: the main
 * item text, the first_judge button text and a nested UserListView of the entity's children bound
 * through ProjectChildAdapter. getView sets no click listeners, and the nested list is disabled
 * and made non-clickable when its row is inflated. notifyPositionChange lets the caller update one
 * visible row's judge text and child list without rebinding the whole list.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.widget.UserListView;

import java.util.List;

public class ProjectParentAdapter1 extends BaseAdapter {

    private static final String TAG="YT**ProjectParentAdapter1";
    private Context context;
    private List<ProjectParentEntity> list;
    private OnClickCallBack onClickCallBack;

    public interface OnClickCallBack{
        void onClick(View parent, View child, Bundle params);
    }

    public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
    }

    public ProjectParentAdapter1(Context context, List<ProjectParentEntity> list) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so the root's XML layout parameters are not resolved
            // against the list view.
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_project_parent01, null);
            holder = new ViewHolder();
            holder.tv_main= convertView.findViewById(R.id.tv_main);
            holder.first_judge= convertView.findViewById(R.id.first_judge);
            holder.lv_child= convertView.findViewById(R.id.lv_child);
            // These settings are applied only when a row is inflated; recycled rows keep them
            // because the same nested list view is reused.
            holder.lv_child.setEnabled(false);
            holder.lv_child.setPressed(false);
            holder.lv_child.setClickable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ProjectParentEntity projectParentEntity=list.get(position);
        String main=projectParentEntity.getMain_item();
        String first=projectParentEntity.getFirst_judge();
        final List<ProjectChildEntity> projectChildEntities=projectParentEntity.getChildEntityList();

        if(main!=null&&main.length()>0){
            holder.tv_main.setText(main);
        } else {
            holder.tv_main.setText("");
        }
        if(first!=null&&first.length()>0){
            holder.first_judge.setText(first);
        } else {
            // An empty or null first judge is shown as "Y".
            holder.first_judge.setText("Y");
        }
        if(projectChildEntities!=null&&projectChildEntities.size()>0){
            // A new child adapter on every bind makes a recycled row show this parent's children.
            ProjectChildAdapter projectChildAdapter=new ProjectChildAdapter(context,projectChildEntities);
            holder.lv_child.setAdapter(projectChildAdapter);
        } else {
            // Clearing the adapter keeps a recycled row from showing the previous parent's
            // children.
            holder.lv_child.setAdapter(null);
        }
        return convertView;
    }

    public void notifyPositionChange(ListView listView, int targetPosition,
                                     ProjectParentEntity parentEntity){
        // Example: with first visible position 3 and target 4, the row is child 1. A target above
        // the visible range is skipped, and one below it gets a null child and returns.
        int first=listView.getFirstVisiblePosition();
        if(targetPosition-first>=0){
            // child views are indexed relative to the first visible row
            View view= listView.getChildAt(targetPosition-first);
            if (view == null) {
                return;
            }
            List<ProjectChildEntity> projectChildEntityList=parentEntity.getChildEntityList();
            ((ViewHolder)view.getTag()).first_judge.setText(parentEntity.getFirst_judge());
            ProjectChildAdapter childAdapter=new ProjectChildAdapter(context,projectChildEntityList);
            ((ViewHolder)view.getTag()).lv_child.setAdapter(childAdapter);
        }

    }

    private class ViewHolder {
        TextView tv_main;
        Button first_judge;
        UserListView lv_child;
    }
}
