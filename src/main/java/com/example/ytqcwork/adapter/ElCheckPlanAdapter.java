/*
 * Feeds a list of check-plan entities to an ExpandableListView in which each entity is both a
 * group row and its single child row. getGroupView binds the plan's identity, selection box and
 * result box, and selection changes are written straight back into that entity. getChildView binds
 * the address and contact details. Clicks on the result box or the arrow are packed into a Bundle
 * by getBundle and passed to the ClickCallBack last installed by setClickCallBack; with none
 * installed they are dropped.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.CheckPlanParentEntity;
import com.example.ytqcwork.models.LogModel;

import java.util.List;

/**
 * Plan list of PrimaryActivity. Each group is one plan with a selection box (stored in the entity
 * as check "Y"/"N"), the result box tb and the iv_next arrow; its only child shows the plan
 * details. The constructor does not touch views, because it runs on a worker thread.
 */
public class ElCheckPlanAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "YT**ElCheckPlanAdapter";
    private Context context;
    private List<CheckPlanParentEntity> list;
    /**
     * Null until setClickCallBack runs. Every listener checks it at click time, so the callback
     * can be installed after the list is already shown.
     */
    private ClickCallBack clickCallBack;

    public ElCheckPlanAdapter(Context context, List<CheckPlanParentEntity> list) {
        this.context = context;
        // Holds the caller's list itself, not a copy, so the row listeners change the caller's own
        // entities.
        this.list = list;
    }

    /**
     * 控件点击回调: tb and iv_next, with mfg, pre_date, kind and isChecked (state of tb).
     */
    public interface ClickCallBack {
        void onItemClick(View view, Bundle backBundle);
    }

    public void setClickCallBack(ClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One detail row per plan.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same entity as its group, since the detail row reads the address and
        // contact fields from it.
        return list.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0, because getChildrenCount returns 1.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when the list changes, so they are not stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_plan_parent, null);
            holder = new GroupHolder();
            holder.cb_check = convertView.findViewById(R.id.cb_check); //选择框
            holder.tv_mfg = convertView.findViewById(R.id.tv_plan_mfg); //工号
            holder.tv_name = convertView.findViewById(R.id.tv_plan_name); //客户名称
            holder.tv_pre_date = convertView.findViewById(R.id.tv_plan_date); //计划日期
            holder.tv_kind = convertView.findViewById(R.id.tv_plan_kind); //检查类别
            holder.tb = convertView.findViewById(R.id.tb); //检查结果
            holder.iv_next = convertView.findViewById(R.id.iv_next); //进入检查
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        final CheckPlanParentEntity entity = list.get(groupPosition);
        // Any value other than "Y", null included, shows unchecked. It is set on every bind
        // because a recycled row keeps the previous plan's state.
        holder.cb_check.setChecked("Y".equals(entity.getCheck()));
        holder.tv_mfg.setText(textOf(entity.getMfg()));
        holder.tv_name.setText(textOf(entity.getName()));
        holder.tv_pre_date.setText(textOf(entity.getPre_date()));
        holder.tv_kind.setText(textOf(entity.getKind()));

        // tb shows the stored result: "Y" 合格 (checked), "N" 不合格, anything else 未判定.
        String check_result = entity.getCheck_result();
        // Example: check_result "N" leaves tb unchecked with 不合格, and null falls to 未判定, also
        // unchecked, so tb's checked state alone cannot tell N from undetermined.
        if ("Y".equals(check_result)) {
            holder.tb.setChecked(true);
            holder.tb.setText("合格");
        } else if ("N".equals(check_result)) {
            holder.tb.setChecked(false);
            holder.tb.setText("不合格");
        } else {
            holder.tb.setChecked(false);
            holder.tb.setText("未判定");
        }

        // The selection is kept in the entity, so getGroup(i).getCheck() reads it back.
        holder.cb_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so isChecked() here is
                // already the new state.
                entity.setCheck(holder.cb_check.isChecked() ? "Y" : "N");
                LogModel.i(TAG, entity.getMfg() + " check:" + entity.getCheck());
            }
        });
        holder.tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallBack != null) {
                    // tb has likewise already flipped when this runs, so the bundle carries the
                    // new state. The 合格/不合格 text stays as bound until the row is bound again.
                    clickCallBack.onItemClick(v, getBundle(entity, ((CompoundButton) v).isChecked()));
                }
            }
        });
        holder.iv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallBack != null) {
                    // The arrow sends tb's current state without changing it. Tapping tb and then
                    // the arrow therefore passes the state tb was toggled to.
                    clickCallBack.onItemClick(v, getBundle(entity, holder.tb.isChecked()));
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_plan_child, null);
            holder = new ChildHolder();
            holder.tv_address = convertView.findViewById(R.id.tv_address); //地址
            holder.tv_contractor = convertView.findViewById(R.id.tv_contractor); //联系人
            holder.tv_phone = convertView.findViewById(R.id.tv_phone); //电话
            holder.tv_hope_date = convertView.findViewById(R.id.tv_hope_date); //希望日期
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // Uses groupPosition only, since childPosition is always 0.
        CheckPlanParentEntity entity = list.get(groupPosition);
        holder.tv_address.setText(textOf(entity.getAddress()));
        holder.tv_contractor.setText(textOf(entity.getContractor()));
        holder.tv_phone.setText(textOf(entity.getPhone()));
        holder.tv_hope_date.setText(textOf(entity.getHope_date()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Needed for child-click events on the detail row to reach the list's listener.
        return true;
    }

    /**
     * The keys CheckPlanData.getMfgData reads, plus isChecked.
     */
    private Bundle getBundle(CheckPlanParentEntity entity, boolean isChecked) {
        // A new Bundle is built for each click, so an earlier callback's Bundle is not changed by
        // later clicks.
        Bundle b = new Bundle();
        b.putString("mfg", entity.getMfg());
        b.putString("pre_date", entity.getPre_date());
        b.putString("kind", entity.getKind());
        b.putBoolean("isChecked", isChecked);
        return b;
    }

    private String textOf(String value) {
        // Maps null and empty to "", so missing fields show as blank text.
        return TextUtils.isEmpty(value) ? "" : value;
    }

    private class GroupHolder {
        CheckBox cb_check;
        TextView tv_mfg;
        TextView tv_name;
        TextView tv_pre_date;
        TextView tv_kind;
        CheckBox tb;
        ImageView iv_next;
    }

    private class ChildHolder {
        TextView tv_address;
        TextView tv_contractor;
        TextView tv_phone;
        TextView tv_hope_date;
    }
}
