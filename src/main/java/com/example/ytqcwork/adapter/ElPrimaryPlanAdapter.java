/*
 * Feeds a two-level menu to an ExpandableListView from two parallel lists. groupList gives the
 * group rows, and the entry of childList at the same index gives that group's child rows. Both row
 * kinds show only a name, so one holder class serves both layouts. Items are returned by position
 * for the activity's listeners to read.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.PrimaryChildEntity;
import com.example.ytqcwork.entity.PrimaryParentEntity;

import java.util.List;

/**
 * Side menu of PrimaryActivity: plan groups and their kinds. childList holds one list per group,
 * indexed by group position. The activity sets every click listener.
 */
public class ElPrimaryPlanAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "YT**ElPrimaryPlanAdapter";
    private Context context;
    private List<PrimaryParentEntity> groupList;
    /**
     * Must have at least as many entries as groupList, or getChildrenCount and getChildView throw
     * IndexOutOfBoundsException for the extra groups. An empty inner list gives a group with no
     * children.
     */
    private List<List<PrimaryChildEntity>> childList;

    public ElPrimaryPlanAdapter(Context context, List<PrimaryParentEntity> groupList,
                                List<List<PrimaryChildEntity>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: childList [[a, b], []] gives two children for group 0 and none for group 1.
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, so child ids start again from 0 in every group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_primary_parent, null);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind because a recycled row still shows the name of the row it last held.
        holder.tv_name.setText(groupList.get(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_primary_child, null);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Same lookup as getChild, reading the name of the child at that group and position.
        holder.tv_name.setText(childList.get(groupPosition).get(childPosition).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Needed for the activity's child-click listener to fire.
        return true;
    }

    private class ViewHolder {
        TextView tv_name;
    }
}
