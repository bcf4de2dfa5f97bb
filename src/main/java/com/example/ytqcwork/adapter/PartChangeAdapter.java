/*
 * Shows recent part changes in a ListView, one PartChangeEntity per row, with text fields, an
 * editable remark and two photo buttons. getView reuses a row's ViewHolder through the view tag
 * and attaches new click and focus listeners on every bind, so each listener captures the entity
 * and safety_coder of the item now shown. A remark flows from the field into the entity and then
 * to PartChangeData.upRemark together with the page keys. Photo clicks go to the ClickCallBack
 * after the remark field gives up focus.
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
import com.example.ytqcwork.data.PartChangeData;
import com.example.ytqcwork.entity.PartChangeEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.List;

/**
 * Recently changed parts. The photo buttons are forwarded with the row's safety_coder; the remark
 * is saved here when its field loses focus (PartChangeData.upRemark on a copy of the page bundle).
 */
public class PartChangeAdapter extends BaseAdapter {
    /**
     * Used as the log tag when saving a remark throws.
     */
    private static final String TAG = "YT**PartChangeAdapter";
    private Context context;
    /**
     * getCount, getItem and getView read this list directly, and positions index into it.
     */
    private List<PartChangeEntity> list;
    /**
     * Never changed here: each save copies it first, so one row's safety_coder or remark never
     * ends up in the page bundle or in another row's save.
     */
    private Bundle bundle;
    /**
     * May be null; a photo click then only clears the remark focus.
     */
    private ClickCallBack clickCallBack;

    /**
     * bundle is the page bundle (mfg, kind, pre_date, ...) used to save remarks.
     */
    public PartChangeAdapter(Context context, List<PartChangeEntity> list, Bundle bundle, ClickCallBack clickCallBack) {
        this.context = context;
        this.list = list;
        this.bundle = bundle;
        this.clickCallBack = clickCallBack;
    }

    /**
     * 拍照按钮回调: view is bt_photo1 or bt_photo2, code the row's safety_coder.
     */
    public interface ClickCallBack {
        void onClick(View view, String code);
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
        // Ids are positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its views looked up once; a recycled row takes its holder back
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_part_change, null);
            holder = new ViewHolder();
            holder.tv_product_name = convertView.findViewById(R.id.tv_product_name); //品名
            holder.tv_specifications = convertView.findViewById(R.id.tv_specifications); //规格
            holder.tv_safety_coder = convertView.findViewById(R.id.tv_safety_coder); //安全部件编码
            holder.tv_material_no = convertView.findViewById(R.id.tv_material_no); //物料号
            holder.tv_another_coder = convertView.findViewById(R.id.tv_another_coder); //其他编码
            holder.tv_amount = convertView.findViewById(R.id.tv_amount); //数量 单位
            holder.tv_apply_date = convertView.findViewById(R.id.tv_apply_date); //申请日期
            holder.tv_delivery_date = convertView.findViewById(R.id.tv_delivery_date); //发货日期
            holder.et_remark = convertView.findViewById(R.id.et_remark); //备注
            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1); //照片1
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2); //照片2
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Kept final because the listeners below use this entity and code after getView returns.
        final PartChangeEntity entity = list.get(position);
        final String safety_coder = entity.getSafety_coder();
        holder.tv_product_name.setText(textOf(entity.getProduct_name()));
        holder.tv_specifications.setText(textOf(entity.getSpecifications()));
        holder.tv_safety_coder.setText(textOf(safety_coder));
        holder.tv_material_no.setText(textOf(entity.getMaterial_no()));
        holder.tv_another_coder.setText(textOf(entity.getAnother_coder()));
        // Amount and unit are joined by one space, so "3" and "pcs" show "3 pcs", and a row
        // missing both shows a single space.
        holder.tv_amount.setText(textOf(entity.getAmount()) + " " + textOf(entity.getUnit()));
        holder.tv_apply_date.setText(textOf(entity.getApply_date()));
        holder.tv_delivery_date.setText(textOf(entity.getDelivery_date()));
        holder.et_remark.setText(textOf(entity.getRemark()));
        // Any non-empty photo value counts as taken; null or "" shows the take-photo label.
        holder.bt_photo1.setText(TextUtils.isEmpty(entity.getPhoto1()) ? "拍照1" : "完成拍照");
        holder.bt_photo2.setText(TextUtils.isEmpty(entity.getPhoto2()) ? "拍照2" : "完成拍照");

        // One listener serves both buttons, and the callback tells them apart by the View it is
        // passed.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first saves a pending remark edit of this row.
                holder.et_remark.clearFocus();
                if (clickCallBack != null) clickCallBack.onClick(v, safety_coder);
            }
        };
        holder.bt_photo1.setOnClickListener(clickListener);
        holder.bt_photo2.setOnClickListener(clickListener);

        // Replaces the listener left on this recycled field by an earlier bind, so a save always
        // uses the row now shown.
        holder.et_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus does nothing; only leaving the field saves.
                if (hasFocus) {
                    return;
                }
                String remark = holder.et_remark.getText().toString();
                // The entity is updated before the save, so a rebind shows the edit even if
                // upRemark fails.
                entity.setRemark(remark);
                Bundle b = new Bundle(bundle);
                b.putString("safety_coder", safety_coder);
                b.putString("remark", remark);
                // check_time is taken from FormatModel.dataFormat(0) at the moment focus is lost.
                b.putString("check_time", FormatModel.dataFormat(0));
                try {
                    PartChangeData.upRemark(context, b);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });
        return convertView;
    }

    /**
     * Maps null and "" to "" and returns any other value unchanged, so setText always gets a
     * non-null string.
     */
    private String textOf(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    private class ViewHolder {
        TextView tv_product_name;
        TextView tv_specifications;
        TextView tv_safety_coder;
        TextView tv_material_no;
        TextView tv_another_coder;
        TextView tv_amount;
        TextView tv_apply_date;
        TextView tv_delivery_date;
        EditText et_remark;
        Button bt_photo1;
        Button bt_photo2;
    }
}
