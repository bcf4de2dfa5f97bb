/*
 * Builds a dialog for editing one check item. initDialog inflates dialog_project, stores its views
 * in fields, fills them from a CheckItemEntity and attaches listeners. Every listener forwards its
 * event to one OnClickCallBack, along with a Bundle of the shown values. The caller tells the
 * sources apart by the View it receives. Only the save button refreshes the Bundle before calling
 * back. The view fields belong to the instance and are overwritten by each initDialog, so an
 * instance serves the dialog it built last.
 */
package com.example.ytqcwork.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.entity.CheckItemEntity;

@SuppressLint({"InflateParams", "SetTextI18n"})
public class DialogProject {

    private static final String TAG = "YT**DialogProject";

    // Filled by initDialog. refreshView and the listeners read these fields, so neither may run
    // before it.
    private TextView   tv_main,tv_code,tv_content,tv_unit;
    private Button     second_judge,duty_unit,duty_grade,bt_save,bt_photo1,bt_photo2;
    private EditText et_data,et_remark;

    public interface OnClickCallBack {
        void onClick(View view, Bundle bundle);
    }

    // Must be set before the user touches the dialog, because every listener calls it without a
    // null check.
    private OnClickCallBack onClickCallBack;

    public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
    }

    // Returns the dialog without showing it. refreshView runs before initListener so that the
    // Bundle snapshot holds the entity's values rather than the views' inflated state. Touching
    // outside does not close the dialog, but back does.
    public AlertDialog initDialog(Context context, CheckItemEntity entity) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_project, null);

        second_judge = view.findViewById(R.id.second_judge);
        tv_main = view.findViewById(R.id.tv_main);
        tv_code = view.findViewById(R.id.tv_code);
        tv_content = view.findViewById(R.id.tv_content);
        tv_unit = view.findViewById(R.id.data_unit);
        et_data = view.findViewById(R.id.et_data);
        et_remark = view.findViewById(R.id.et_remark);
        // Sets only the input type reported to the keyboard, so a numeric keyboard is requested
        // but no key filter is installed.
        et_data.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        duty_unit = view.findViewById(R.id.duty_unit);
        duty_grade = view.findViewById(R.id.duty_grade);
        bt_photo1= view.findViewById(R.id.bt_photo1);
        bt_photo2= view.findViewById(R.id.bt_photo2);
        bt_save= view.findViewById(R.id.bt_save);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, YTConstants.DIALOG_THEME);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        refreshView(entity);
        initListener();
        return dialog;
    }

    private void initListener() {
        // One Bundle, filled here, is shared by all listeners; save fills it again with the
        // values shown when it is tapped.
        Bundle bundle = new Bundle();
        bundle.putString("s_second_judge", second_judge.getText().toString());
        bundle.putString("s_data",et_data.getText().toString());
        bundle.putString("s_duty_unit", duty_unit.getText().toString());
        bundle.putString("s_duty_grade", duty_grade.getText().toString());
        bundle.putString("s_remark", et_remark.getText().toString());
        second_judge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(v, bundle);
            }
        });
        // The two edit fields report gaining focus, not clicks, so the callback fires when a field
        // is entered. Losing focus fires nothing.
        et_data.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onClickCallBack.onClick(v, bundle);
                }
            }
        });
        et_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onClickCallBack.onClick(v, bundle);
                }
            }
        });
        // duty_grade gets no listener, so its value leaves the dialog only through the Bundle.
        duty_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(v, bundle);
            }
        });
        bt_photo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(v, bundle);
            }
        });
        bt_photo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(v, bundle);
            }
        });
        // A typed value reaches the caller only through save. The other listeners pass whatever
        // the Bundle held when it was built or when save last ran.
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("s_second_judge", second_judge.getText().toString());
                bundle.putString("s_data", et_data.getText().toString());
                bundle.putString("s_duty_unit", duty_unit.getText().toString());
                bundle.putString("s_duty_grade", duty_grade.getText().toString());
                bundle.putString("s_remark", et_remark.getText().toString());
                onClickCallBack.onClick(v, bundle);
            }
        });
    }

    // Copies each entity field into its view. An empty or null field clears the view instead.
    private void refreshView(CheckItemEntity entity) {
        String remark = entity.getRemark();
        if(TextUtils.isEmpty(remark)){
            et_remark.setText("");
        } else {
            et_remark.setText(remark);
        }
        String data = entity.getData();
        if(TextUtils.isEmpty(data)){
            et_data.setText("");
        } else { et_data.setText(data); }
        String data_unit = entity.getData_unit();
        if(TextUtils.isEmpty(data_unit)){ tv_unit.setText(""); }
        else { tv_unit.setText(data_unit); }
        String name =  entity.getMain_item();
        if(TextUtils.isEmpty(name)){
            tv_main.setText("");
        } else { tv_main.setText(name); }
        String code = entity.getBad_coder();
        if(TextUtils.isEmpty(code)){ tv_code.setText(""); }
        else { tv_code.setText(code); }
        String content = entity.getBad_item();
        if(TextUtils.isEmpty(content)){
            tv_content.setText("");
        } else { tv_content.setText(content); }
        String unit = entity.getDuty_unit();
        if(TextUtils.isEmpty(unit)){ duty_unit.setText(""); }
        else { duty_unit.setText(unit); }
        String grade = entity.getDuty_grade();
        if(TextUtils.isEmpty(grade)){
            duty_grade.setText("");
        } else { duty_grade.setText(grade); }
        // An empty judge shows Y and leaves all visibilities as the layout set them. Otherwise, N
        // shows duty_unit and duty_grade and any other value hides them. X hides the data field,
        // and any other value shows it only when the item has a data unit. For example, state Y
        // with unit mm hides the duty buttons and shows the data field, while state Y with no unit
        // hides both.
        String state = entity.getSecond_judge();
        if(TextUtils.isEmpty(state)){
            second_judge.setText("Y");
        } else {
            second_judge.setText(state);
            if(state.equals("N")){
                duty_unit.setVisibility(View.VISIBLE);
                duty_grade.setVisibility(View.VISIBLE);
            } else {
                duty_unit.setVisibility(View.INVISIBLE);
                duty_grade.setVisibility(View.INVISIBLE);
            }
            if(state.equals("X")){
                et_data.setVisibility(View.INVISIBLE);
            } else {
                if(data_unit!= null && data_unit.length() > 0){
                    et_data.setVisibility(View.VISIBLE);
                } else {
                    et_data.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Each photo button shows its own label when the entity has no photo path, and a shared
        // completed label when it has one.
        String photo1 = entity.getPhoto1();
        if(TextUtils.isEmpty(photo1)){
            bt_photo1.setText("拍照1");
        } else { bt_photo1.setText("完成拍照"); }

        String photo2 = entity.getPhoto2();
        if(TextUtils.isEmpty(photo2)){
            bt_photo2.setText("拍照2");
        } else { bt_photo2.setText("完成拍照"); }
    }

}
