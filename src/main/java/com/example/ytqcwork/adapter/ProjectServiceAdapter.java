/*
 * Shows a list of ProjectChildEntity check items as editable rows and writes what the user types
 * back into that same list. getView reuses row views through a ViewHolder and stores the current
 * row index in each EditText's tag. Text watchers use that tag to pick the entity that receives
 * the data or remark text. Touches on a field record which row owns the keyboard in dataPosition
 * or remarkPosition, so the next rebind can give focus back to that field. Button clicks and focus
 * changes go to one OnClickCallBack as a Bundle that holds the row's bad_coder and item_position;
 * notifyData and notifyPositionChange push updates back into the list or into a visible row.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.models.LogModel;

import java.util.List;

public class ProjectServiceAdapter extends BaseAdapter {
    private static final String TAG = "YT**ProjectServiceAdapter";
    private Context context; //上下文
    /**
     * The caller's list is held by reference, so entity edits made here and replacements made by
     * notifyData are visible to the caller.
     */
    private List<ProjectChildEntity> list; //请求数据
    /**
     * Stays null until setOnClickCallBack is called; every use in this class checks for null
     * first.
     */
    private OnClickCallBack onClickCallBack;

    public ProjectServiceAdapter(Context context, List<ProjectChildEntity> list) {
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


    /**
     * Delegates to List.get, so a position outside 0..getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public ProjectChildEntity getEntity(int position) {
        return list.get(position);
    }

    /**
     * When true, the button handlers clear focus from both edit fields before reporting a click.
     * Nothing in this class sets it to false, so that clearing always runs.
     */
    private boolean isClear = true;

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

    /**
     * Row whose data field was last touched, or -1. Each touch handler resets the other field's
     * marker, so at most one of the two markers is not -1.
     */
    private int dataPosition = -1; //数据焦点
    private int remarkPosition = -1; //备注焦点

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_project_child01, null); //新布局
            holder = new ViewHolder();
            holder.ll_item = convertView.findViewById(R.id.ll_item);
            holder.tv_code = convertView.findViewById(R.id.tv_code); //问题编码
            holder.tv_content = convertView.findViewById(R.id.tv_content); //工程问题
            holder.data_unit = convertView.findViewById(R.id.data_unit); //检查实测数据单位
            holder.second_judge = convertView.findViewById(R.id.second_judge); //复查判定
            holder.duty_unit = convertView.findViewById(R.id.duty_unit); //责任单位
            holder.duty_grade = convertView.findViewById(R.id.duty_grade); //责任等级

            holder.et_data = convertView.findViewById(R.id.et_data); //检查实测数据
            // The tag holds the row this view is bound to now; listeners read it at event time
            // instead of capturing a position.
            holder.et_data.setTag(position);
            // A view keeps only one focus listener. etFocusChange further down replaces this one
            // during the same getView call, unless binding throws first.
            holder.et_data.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        int dataRow = (int) holder.et_data.getTag();
                        ProjectChildEntity pce = list.get(dataRow);
                        pce.setData(holder.et_data.toString());
                        list.set(dataRow, pce);
                    }
                }
            });

            holder.et_remark = convertView.findViewById(R.id.et_remark); //备注
            holder.et_remark.setTag(position);
            holder.et_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        int remarkRow = (int) holder.et_remark.getTag();
                        ProjectChildEntity pce = list.get(remarkRow);
                        pce.setRemark(holder.et_remark.getText().toString());
                        list.set(remarkRow, pce);
                    }
                }
            });

            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1); //照片1
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2); //照片2

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); //设置holder显示不同的地方
            // Tags must be updated before refreshView calls setText, because setText fires the
            // text watchers. Otherwise the new row's text would be saved into the entity of the
            // row this view showed before.
            holder.et_data.setTag(position);
            holder.et_remark.setTag(position);
        }
        // Any exception while binding is logged, and the row is returned partly bound.
        try {
            final ProjectChildEntity entity = list.get(position);
            final String bad_coder = entity.getBad_coder(); //问题编码

            // Only ACTION_UP records the row. Returning false lets the EditText still handle the
            // touch, so focus and the cursor work as usual.
            holder.et_data.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dataPosition = position;
                        remarkPosition = -1;
                    }
                    return false;
                }
            });

            holder.et_remark.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        remarkPosition = position;
                        dataPosition = -1;
                    }
                    return false;
                }
            });

            // Recycled views can still hold focus from another row, so focus is cleared first and
            // then given back only to the recorded field. For example, after tapping row 3's
            // remark, remarkPosition is 3 and dataPosition is -1. Only row 3 requests remark
            // focus, with the cursor at the end.
            holder.et_data.clearFocus(); //清除焦点
            holder.et_remark.clearFocus();
            if (remarkPosition != -1) {
                if (remarkPosition == position) {
                    //有焦点
                    holder.et_remark.requestFocus();
                    holder.et_remark.setSelection(holder.et_remark.getText().length());
                }
            }
            if (dataPosition != -1) {
                if (dataPosition == position) {
                    //有焦点
                    holder.et_data.setRawInputType(InputType.TYPE_CLASS_NUMBER); //先设置input类型为数字输入类型
                    holder.et_data.requestFocus();
                    holder.et_data.setSelection(holder.et_data.getText().length());//光标位置,进到编辑状态
                }
            }
            refreshView(entity, holder);
            // This Bundle is shared by the four button handlers and the two focus listeners set up
            // in this bind. The focus listeners add data_value, has_focus and remark_value to it,
            // so later clicks on this row carry those keys too.
            final Bundle b = new Bundle();
            b.putString("bad_coder", bad_coder);
            b.putInt("item_position", position);
            holder.bt_photo1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing focus first makes the focused field's focus listener report its
                    // value before this click reaches the callback.
                    if (isClear) {
                        holder.et_data.clearFocus(); //清除焦点
                        holder.et_remark.clearFocus();
                    }
                    if (onClickCallBack != null) onClickCallBack.onClick(holder.bt_photo1, b);
                }
            });
            holder.bt_photo2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isClear) {
                        holder.et_data.clearFocus(); //清除焦点
                        holder.et_remark.clearFocus();
                    }
                    if (onClickCallBack != null) onClickCallBack.onClick(holder.bt_photo2, b);
                }
            });
            // Same pattern as the photo buttons. The callback tells the sources apart by the view
            // it receives.
            holder.second_judge.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isClear) {
                        holder.et_data.clearFocus(); //清除焦点
                        holder.et_remark.clearFocus();
                    }
                    if (onClickCallBack != null) onClickCallBack.onClick(holder.second_judge, b);
                }
            });
            holder.duty_unit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isClear) {
                        holder.et_data.clearFocus(); //清除焦点
                        holder.et_remark.clearFocus();
                    }
                    if (onClickCallBack != null) onClickCallBack.onClick(holder.duty_unit, b);
                }
            });
            // Each text change is written into the entity at the EditText's tag position. As the
            // watcher reads the row from the tag, one per field is added, on the view's first bind.
            if (!holder.watched) {
                etTextChanged(holder.et_data, holder); //data的textChange监听
                etTextChanged(holder.et_remark, holder); //remark的textChange监听
                holder.watched = true;
            }

            // Set again on every bind, so the listener holds this bind's holder and Bundle instead
            // of those from a previous row.
            etFocusChange(holder.et_data, holder, b);
            etFocusChange(holder.et_remark, holder, b);
            //------------颜色设置-----------

            if (entity.isNeedPhoto()) {
                //需要拍照显示黄色
                holder.bt_photo1.setBackgroundResource(R.drawable.shape_bt_yellow); //黄色
            } else {
                //否则显示灰色
                holder.bt_photo1.setBackgroundResource(R.drawable.shape_bt_gray); //灰色
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        return convertView;
    }

    /**
     * 刷新单条信息
     *
     * @param position
     * @param childEntity
     */
    public void notifyData(int position, ProjectChildEntity childEntity) {
        // If the list is null, only the rebind happens. An out-of-range position throws from
        // List.set.
        if (list != null) {
            list.set(position, childEntity);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Updates a single visible row without a full rebind. It reads "position" and "judge" from the
     * Bundle. Child views are numbered from the first visible row: with firstVisible 5 and
     * position 7, child 2 is used. Rows above the screen are skipped, and rows below it give a
     * null child. The entity is not changed here, so the next full rebind shows its second_judge
     * again.
     */
    public void notifyPositionChange(ListView lv, Bundle b) {
        //获取可见第一个item的index
        int firstVisible = lv.getFirstVisiblePosition();
        int position = b.getInt("position");
        String judge = b.getString("judge");
        if (position - firstVisible >= 0) {
            //子视图按可见位置编号
            View rowView = lv.getChildAt(position - firstVisible);
            if (rowView == null) return;
            if ("N".equals(judge)) {
                ((ViewHolder) rowView.getTag()).duty_grade.setVisibility(View.VISIBLE);
                ((ViewHolder) rowView.getTag()).duty_unit.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) rowView.getTag()).duty_grade.setVisibility(View.INVISIBLE);
                ((ViewHolder) rowView.getTag()).duty_unit.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 刷新视图
     *
     * @param entity
     * @param holder
     */
    private void refreshView(ProjectChildEntity entity, ViewHolder holder) {
        // Null or empty values clear the view, so a recycled row never keeps text from another
        // entity.
        String remark = entity.getRemark(); //备注
        if (remark == null || remark.length() == 0) {
            holder.et_remark.setText("");
        } else {
            holder.et_remark.setText(remark);
        }
        String data = entity.getData(); //实测数据
        if (data == null || data.length() == 0) {
            holder.et_data.setText("");
        } else {
            holder.et_data.setText(data);
        }
        String code = entity.getBad_coder(); //缺陷问题编码
        if (TextUtils.isEmpty(code)) {
            holder.tv_code.setText("");
        } else {
            holder.tv_code.setText(code);
        }
        String content = entity.getBad_item(); //工程问题
        if (TextUtils.isEmpty(content)) {
            holder.tv_content.setText("");
        } else {
            holder.tv_content.setText(content);
        }
        String duty_unit = entity.getDuty_unit(); //责任单位，需要判断
        if (TextUtils.isEmpty(duty_unit)) {
            holder.duty_unit.setText("");
        } else {
            holder.duty_unit.setText(duty_unit);
        }
        String duty_grade = entity.getDuty_grade(); //责任等级
        if (TextUtils.isEmpty(duty_grade)) {
            holder.duty_grade.setText("");
        } else {
            holder.duty_grade.setText(duty_grade);
        }
        String param = entity.getParam(); //实测数据单位
        // With no unit, the measured-data field is hidden.
        if (TextUtils.isEmpty(param)) {
            holder.data_unit.setText("");
            holder.et_data.setVisibility(View.INVISIBLE);
        } else {
            holder.data_unit.setText(param);
            holder.et_data.setVisibility(View.VISIBLE);
        }
        String judge = entity.getSecond_judge(); //复查判定，需要判断
        // An empty judge shows "Y" with the duty fields hidden; "N" shows them. "X" also hides the
        // data field. That check runs after the unit check above, so "X" wins even when a unit is
        // present.
        if (TextUtils.isEmpty(judge)) {
            holder.second_judge.setText("Y");
            holder.duty_unit.setVisibility(View.INVISIBLE);
            holder.duty_grade.setVisibility(View.INVISIBLE);
        } else {
            holder.second_judge.setText(judge);
            if ("N".equals(judge)) {
                holder.duty_unit.setVisibility(View.VISIBLE);
                holder.duty_grade.setVisibility(View.VISIBLE);
            } else {
                holder.duty_unit.setVisibility(View.INVISIBLE);
                holder.duty_grade.setVisibility(View.INVISIBLE);
            }
            if (judge.equals("X")) {
                holder.et_data.setVisibility(View.INVISIBLE);
            }
        }
        // Each photo button shows its own label until that photo is set, then shows a done label.
        String photo1 = entity.getPhoto1(); //照片1，拍照1
        if (TextUtils.isEmpty(photo1)) {
            holder.bt_photo1.setText("拍照1");
        } else {
            holder.bt_photo1.setText("完成拍照");
        }
        String photo2 = entity.getPhoto2(); //照片2,拍照2
        if (TextUtils.isEmpty(photo2)) {
            holder.bt_photo2.setText("拍照2");
        } else {
            holder.bt_photo2.setText("完成拍照");
        }
    }

    private class ViewHolder {
        LinearLayout ll_item;
        TextView tv_content; //工程问题
        TextView tv_code; //问题编码
        EditText et_remark; //备注
        EditText et_data; //实测数据
        TextView duty_unit; //责任单位
        TextView duty_grade; //责任等级
        TextView data_unit; //数据单位
        Button second_judge; //复查判定
        Button bt_photo1; //拍照1
        Button bt_photo2; //拍照2
        /**
         * Set once text watchers are attached, so recycling a view never stacks a second watcher
         * on the same field.
         */
        boolean watched; //文本监听已添加
    }

    /**
     * 监听
     *
     * @param et
     * @param holder
     */
    private void etTextChanged(final EditText et, final ViewHolder holder) {
        // afterTextChanged picks the field by view id and saves the whole text into the entity at
        // that field's tag row. It fires on user typing and on setText calls made by refreshView.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogModel.i(TAG, "editable:" + s.toString());
                switch (et.getId()) {
                    case R.id.et_remark:
                        LogModel.i(TAG, "remark");
                        int remarkRow = (int) holder.et_remark.getTag();
                        ProjectChildEntity remarkEntity = list.get(remarkRow);
                        remarkEntity.setRemark(s.toString());
                        list.set(remarkRow, remarkEntity);
                        break;
                    case R.id.et_data:
                        LogModel.i(TAG, "data");
                        int dataRow = (int) holder.et_data.getTag();
                        ProjectChildEntity dataEntity = list.get(dataRow);
                        dataEntity.setData(s.toString());
                        list.set(dataRow, dataEntity);
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * When a field gains focus, the other field in the same row loses it. Both gaining and losing
     * focus are reported to the callback along with the field's current text. Only the data field
     * also sends has_focus.
     */
    private void etFocusChange(final EditText et, final ViewHolder holder, final Bundle b) {
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                switch (v.getId()) {
                    case R.id.et_data:
                        if (hasFocus) {
                            //获得焦点
                            holder.et_remark.clearFocus();
                        }

                        if (onClickCallBack != null) {
                            b.putString("data_value", holder.et_data.getText().toString());
                            b.putBoolean("has_focus", hasFocus);
                            onClickCallBack.onClick(holder.et_data, b);
                        }
                        break;
                    case R.id.et_remark:
                        if (hasFocus) {
                            //获得焦点
                            holder.et_data.clearFocus();
                        }

                        if (onClickCallBack != null) {
                            b.putString("remark_value", holder.et_remark.getText().toString());
                            onClickCallBack.onClick(holder.et_remark, b);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
