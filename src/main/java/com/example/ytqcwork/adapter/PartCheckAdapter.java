/*
 * Binds inspection check items to list rows and reports every user action on a row through one
 * callback. getView reuses row views through a ViewHolder, styles each row by the item's
 * color_flag, and fills each field with the item's value or a default. It then attaches click and
 * focus listeners that carry a per-row Bundle. Text typed into the data or remark field is written
 * back to the entity when focus leaves, so a recycled row shows it again. notifyPositionChange
 * lets the owner reveal one visible row's duty buttons without rebinding the list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.models.LogModel;

import java.util.List;

public class PartCheckAdapter extends BaseAdapter {
    private static final String TAG = "YT**PartCheckAdapter";
    private Context context;
    private Bundle bundle;
    /**
     * Held by reference. getCount and getItem read it directly, so the owner must call
     * notifyDataSetChanged after changing it.
     */
    private List<CheckItemEntity> list;
    /**
     * May stay null. Clicks then only clear focus, and focus loss only updates the entity.
     */
    private OnClickCallBack onClickCallBack;

    /**
     * Gets the tapped or edited view, whose id tells which control fired, and the row's Bundle.
     */
    public interface OnClickCallBack {
        void onClick(View v,Bundle bundle);
    }

    /**
     * bundle is the page bundle (mfg, pre_date, kind, ...). Each bound row sends a copy of it,
     * plus that row's keys, to the callback.
     */
    public PartCheckAdapter(Context context, Bundle bundle, List<CheckItemEntity> list) {
        this.context = context;
        this.bundle = bundle;
        this.list = list;
    }

    public void setOnClickCallBack(OnClickCallBack onClickCallBack){
        this.onClickCallBack=onClickCallBack;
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
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A view and holder are created only when the ListView has none to recycle. A recycled
        // view still shows its previous row, so every field below must be reset.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_check_tab, null);
            holder = new ViewHolder();
            holder.ll_item=view.findViewById(R.id.ll_item);
            holder.ll_child=view.findViewById(R.id.ll_child);
            holder.tv_main = view.findViewById(R.id.tv_main);//大项
            holder.tv_content = view.findViewById(R.id.tv_content);//项目检查
            holder.tv_code = view.findViewById(R.id.tv_code);//问题代码
            holder.first_judge = view.findViewById(R.id.first_judge);//初判
            holder.second_judge = view.findViewById(R.id.second_judge);//复判
            holder.data_unit =view.findViewById(R.id.data_unit);//检查数据 单位
            holder.duty_unit =view.findViewById(R.id.duty_unit);//责任归属
            holder.duty_grade =view.findViewById(R.id.duty_grade);//等级设置
            holder.et_data = view.findViewById(R.id.et_data);//检查数据
            holder.et_remark = view.findViewById(R.id.et_remark);//备注
            holder.bt_photo1=view.findViewById(R.id.bt_photo1);
            holder.bt_photo2=view.findViewById(R.id.bt_photo2);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Logs positions 0, 50, 100 and so on.
        if(position%50==0){
            LogModel.i(TAG,"position:"+position);
        }

        CheckItemEntity entity =list.get(position);

        // Flag 0 marks a main row: light background, main item and first judgement shown, second
        // judgement removed, child area invisible. Flag 1 marks a child row and reverses this on a
        // dark background. -1 and any other value keep the recycled view's previous look.
        switch (entity.getColor_flag()){
            case -1:
                break;
            case 0://浅
                holder.ll_item.setBackgroundResource(R.color.bg03);//背景色
                holder.tv_main.setVisibility(View.VISIBLE);//大项
                holder.first_judge.setVisibility(View.VISIBLE);//初判
                holder.second_judge.setVisibility(View.GONE);//复判
                holder.ll_child.setVisibility(View.INVISIBLE);
                break;
            case 1://深
                holder.ll_item.setBackgroundResource(R.color.bg01);
                holder.tv_main.setVisibility(View.INVISIBLE);
                holder.first_judge.setVisibility(View.GONE);//初判
                holder.second_judge.setVisibility(View.VISIBLE);//复判
                holder.ll_child.setVisibility(View.VISIBLE);
                break;
        }

        String main_item=entity.getMain_item();
        if (TextUtils.isEmpty(main_item)) {
            holder.tv_main.setText("");
        } else {
            holder.tv_main.setText(main_item);
        }

        String first_judge=entity.getFirst_judge();
        if (TextUtils.isEmpty(first_judge)) {
            // An item with no first judgement shows "Y" as the default; the second judgement below
            // does the same.
            holder.first_judge.setText("Y");
        } else {
            holder.first_judge.setText(first_judge);
        }

        String  bad_coder=entity.getBad_coder();
        if (TextUtils.isEmpty(bad_coder)) {
            holder.tv_code.setText("");
        } else {
            holder.tv_code.setText(bad_coder);
        }

        String second_judge=entity.getSecond_judge();
        if (TextUtils.isEmpty(second_judge)) {
            holder.second_judge.setText("Y");
            // With no second judgement, the duty buttons are hidden but keep their space.
            holder.duty_unit.setVisibility(View.INVISIBLE);
            holder.duty_grade.setVisibility(View.INVISIBLE);
        } else {
            holder.second_judge.setText(second_judge);
            // Only an "N" second judgement shows the duty unit and grade buttons. Any other
            // value, empty included, hides them but keeps their space.
            if("N".equals(second_judge)){
                holder.duty_unit.setVisibility(View.VISIBLE);
                holder.duty_grade.setVisibility(View.VISIBLE);
            } else {
                holder.duty_unit.setVisibility(View.INVISIBLE);
                holder.duty_grade.setVisibility(View.INVISIBLE);
            }
        }

        String bad_item=entity.getBad_item();
        if (TextUtils.isEmpty(bad_item)) {
            holder.tv_content.setText("");
        } else {
            holder.tv_content.setText(bad_item);
        }

        String data_unit=entity.getData_unit();
        if (TextUtils.isEmpty(data_unit)) {
            holder.data_unit.setText("");
            // The data field is shown only when the item has a unit. An item with unit "mm" shows
            // it; one without hides it.
            holder.et_data.setVisibility(View.INVISIBLE);
        } else {
            holder.data_unit.setText(data_unit);
            holder.et_data.setVisibility(View.VISIBLE);
        }

        String duty_grade=entity.getDuty_grade();
        if (TextUtils.isEmpty(duty_grade)) {
            holder.duty_grade.setText("");
        } else {
            holder.duty_grade.setText(duty_grade);
        }

        String duty_unit=entity.getDuty_unit();
        if (TextUtils.isEmpty(duty_unit)) {
            holder.duty_unit.setText("");
        } else {
            holder.duty_unit.setText(duty_unit);
        }

        String remark=entity.getRemark();
        if (remark != null && remark.length() >0) {
            holder.et_remark.setText(remark);
        } else {
            // A recycled row must not keep the remark of the row it showed before.
            holder.et_remark.setText("");
        }

        String data=entity.getData();
        if (data != null && data.length() >0) {
            holder.et_data.setText(entity.getData());
        } else {
            holder.et_data.setText("");
        }

        // Each photo button switches to the completed text once the item has a photo value.
        if(TextUtils.isEmpty(entity.getPhoto1())){
            holder.bt_photo1.setText(context.getString(R.string.take_photo1));
        } else {
            holder.bt_photo1.setText(context.getString(R.string.photo_completed));
        }

        if(TextUtils.isEmpty(entity.getPhoto2())){
            holder.bt_photo2.setText(context.getString(R.string.take_photo2));
        } else {
            holder.bt_photo2.setText(context.getString(R.string.photo_completed));
        }

        // All callbacks of this row share one Bundle: the page keys, plus bad_coder, main_item
        // (first_judge on a main row) and second_position (the adapter position, for
        // notifyPositionChange). The focus handler adds data_value or remark_value.
        final Bundle b = new Bundle(bundle);
        b.putString("bad_coder", bad_coder);
        b.putString("main_item", main_item);
        // The position lets the owner pass the same index to notifyPositionChange after handling
        // the click.
        b.putInt("second_position", position);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first reports a pending edit of this row before the click.
                holder.et_data.clearFocus();
                holder.et_remark.clearFocus();
                if (onClickCallBack != null) onClickCallBack.onClick(v, b);
            }
        };
        // The six controls share one listener; the callback tells them apart by v.getId().
        holder.first_judge.setOnClickListener(clickListener);
        holder.second_judge.setOnClickListener(clickListener);
        holder.duty_unit.setOnClickListener(clickListener);
        holder.duty_grade.setOnClickListener(clickListener);
        holder.bt_photo1.setOnClickListener(clickListener);
        holder.bt_photo2.setOnClickListener(clickListener);

        // Edits are reported when the field loses focus. The entity keeps the new text, so the
        // row shows it again when it is rebound.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus reports nothing; only leaving the field does.
                if (hasFocus) {
                    return;
                }
                String value = ((TextView) v).getText().toString();
                switch (v.getId()) {
                    case R.id.et_data:
                        entity.setData(value);
                        // Keys put into b persist for this binding. If data is edited and then the
                        // remark, the remark callback still carries data_value.
                        b.putString("data_value", value);
                        b.putString("data_coder", bad_coder);
                        break;
                    case R.id.et_remark:
                        entity.setRemark(value);
                        b.putString("remark_value", value);
                        b.putString("remark_coder", bad_coder);
                        break;
                    default:
                        // Any other view id returns without calling back.
                        return;
                }
                if (onClickCallBack != null) onClickCallBack.onClick(v, b);
            }
        };
        holder.et_data.setOnFocusChangeListener(focusListener);
        holder.et_remark.setOnFocusChangeListener(focusListener);

        return view;
    }

    /**
     * The child index is itemIndex minus the first visible position; item 12 with row 10 first
     * visible is child 2. Rows scrolled above give a negative index and are skipped, and rows
     * below have no child and return. Only visibility changes here; the next rebind applies
     * getView's rules again.
     */
    public void notifyPositionChange(ListView listView, int itemIndex) {
        int first_position = listView.getFirstVisiblePosition();
        if (itemIndex - first_position >= 0) {
            //得到要更新的item的view
            View view = listView.getChildAt(itemIndex - first_position);
            if (view == null) {
                return;
            } else {
                ((ViewHolder)view.getTag()).duty_grade.setVisibility(View.VISIBLE);
                ((ViewHolder)view.getTag()).duty_unit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stored as the row view's tag so a recycled row needs no further findViewById calls.
     */
    private class ViewHolder {
        LinearLayout ll_item;
        LinearLayout ll_child;
        TextView tv_main;//大项
        TextView tv_content;//项目检查
        TextView tv_code;//问题代码
        Button first_judge;//初判
        Button second_judge;//复判
        TextView data_unit;//检查数据 单位
        Button duty_unit;//责任归属
        Button duty_grade;//等级设置
        TextView et_data;//检查数据 输入框
        TextView et_remark;//备注
        Button bt_photo1;//拍照按钮
        Button bt_photo2;//拍照按钮
    }
}
