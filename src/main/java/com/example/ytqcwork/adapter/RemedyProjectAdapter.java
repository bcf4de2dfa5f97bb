/*
 * Shows RemedyProjectEntity items as read-only rows of code, content, duty and state values, plus
 * two photo buttons. getView reuses rows through a ViewHolder and fills every field on each bind.
 * It then attaches click handlers that pass the row's code and position in a Bundle to the
 * OnClickCallBack. notifyPositionChange later shows or hides the duty fields of one visible row,
 * based on a state sent back in a Bundle.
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
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.RemedyProjectEntity;

import java.util.List;

public class RemedyProjectAdapter extends BaseAdapter {
    private static final String TAG = "YT**RemedyProjectAdapter";
    private Context context; //上下文
    /**
     * Held by reference and read on each bind, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private List<RemedyProjectEntity> list; //请求数据
    private OnClickCallBack onClickCallBack;


    public RemedyProjectAdapter(Context context, List<RemedyProjectEntity> list) {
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
        // Must be called before any row can be clicked, because the click handlers call the
        // callback without checking for null.
        this.onClickCallBack = onClickCallBack;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are built straight from the list. This returns null and getItemId returns 0 for
        // every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_remedy_project, null);
            holder.tv_item = convertView.findViewById(R.id.tv_item);
            holder.tv_code = convertView.findViewById(R.id.tv_code);
            holder.tv_content = convertView.findViewById(R.id.tv_content);
            holder.duty_unit = convertView.findViewById(R.id.duty_unit);
            holder.duty_grade = convertView.findViewById(R.id.duty_grade);
            holder.sp_state = convertView.findViewById(R.id.sp_state);
            holder.tv_bad_code = convertView.findViewById(R.id.tv_bad_code);
            holder.bt_photo1 = convertView.findViewById(R.id.bt_photo1); //照片1
            holder.bt_photo2 = convertView.findViewById(R.id.bt_photo2); //照片2

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); //设置holder显示不同的地方
        }

        RemedyProjectEntity entity = list.get(position);

        // The flag is not displayed; it is stored as the tag of tv_item, whose text is always
        // cleared.
        holder.tv_item.setText("");
        String flag = entity.getFlag(); //标记
        if (TextUtils.isEmpty(flag)) {
            holder.tv_item.setTag("");
        } else {
            holder.tv_item.setTag(flag);
        }
        String code = entity.getCode(); //编码
        if (TextUtils.isEmpty(code)) {
            holder.tv_code.setText("");
        } else {
            holder.tv_code.setText(code);
        }
        String content = entity.getContent(); //工程内容
        if (TextUtils.isEmpty(content)) {
            holder.tv_content.setText("");
        } else {
            holder.tv_content.setText(content);
        }
        String unit = entity.getUnit(); //责任单位，需要判断
        if (TextUtils.isEmpty(unit)) {
            holder.duty_unit.setText("");
        } else {
            holder.duty_unit.setText(unit);
        }
        String grade = entity.getGrade(); //责任等级
        if (TextUtils.isEmpty(grade)) {
            holder.duty_grade.setText("");
        } else {
            holder.duty_grade.setText(grade);
        }
        String bad_code = entity.getBad_code(); //问题编码
        if (TextUtils.isEmpty(bad_code)) {
            // An empty problem code shows a fixed default code instead of a blank.
            holder.tv_bad_code.setText("QX1301");
        } else {
            holder.tv_bad_code.setText(bad_code);
        }
        //先设置为不可见,根据条目决定是否显示
        holder.duty_unit.setVisibility(View.INVISIBLE);
        // Both duty fields are hidden first, because a recycled view may still show them for an
        // earlier row with state "N". Only "N" makes them visible again.
        holder.duty_grade.setVisibility(View.INVISIBLE);
        String state = entity.getState(); //复查判定，需要判断
        if (TextUtils.isEmpty(state)) {
            // An empty state is shown as "Y".
            holder.sp_state.setText("Y");
        } else {
            holder.sp_state.setText(state);
            if ("N".equals(state)) {
                holder.duty_unit.setVisibility(View.VISIBLE);
                holder.duty_grade.setVisibility(View.VISIBLE);
            } else {
                holder.duty_unit.setVisibility(View.INVISIBLE);
                holder.duty_grade.setVisibility(View.INVISIBLE);
            }
        }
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
        // A new Bundle is made on each bind, so every handler reports the position it was bound
        // with. The code may be null when the entity has none.
        final Bundle b = new Bundle();
        b.putString("code", code);
        b.putInt("position", position);

        holder.bt_photo1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(holder.bt_photo1, b);
            }
        });
        holder.bt_photo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(holder.bt_photo2, b);
            }
        });

        // The state button and duty_unit report the same Bundle as the photo buttons; the callback
        // tells them apart by view.
        holder.sp_state.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(holder.sp_state, b);
            }
        });

        holder.duty_unit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickCallBack.onClick(holder.duty_unit, b);
            }
        });
        return convertView;
    }

    /**
     * Missing keys default to position 0 and state "Y". The child index is counted from the first
     * visible row: with firstVisible 2 and position 4, child 2 is updated. Rows above the screen
     * are skipped, and a null child returns early. The entity is not changed, so a later full
     * rebind reads its state again.
     */
    public void notifyPositionChange(ListView lv, Bundle b) {
        //获取可见第一个item的index
        int firstVisible = lv.getFirstVisiblePosition();
        int position = b.getInt("position", 0);
        String state = b.getString("state", "Y");
        if (position - firstVisible >= 0) {
            //子视图按可见位置编号
            View rowView = lv.getChildAt(position - firstVisible);
            if (rowView == null) return;
            if ("N".equals(state)) {
                ((ViewHolder) rowView.getTag()).duty_grade.setVisibility(View.VISIBLE);
                ((ViewHolder) rowView.getTag()).duty_unit.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) rowView.getTag()).duty_grade.setVisibility(View.INVISIBLE);
                ((ViewHolder) rowView.getTag()).duty_unit.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ViewHolder {
        TextView tv_item;
        TextView tv_content; //工程内容
        TextView tv_code; //编码
        Button duty_unit; //责任单位
        Button duty_grade; //责任等级
        Button sp_state;
        TextView tv_bad_code;
        Button bt_photo1; //拍照1
        Button bt_photo2; //拍照2
    }
}
