/*
 * Shows ProjectParentEntity rows, each made of a main item text, a first_judge button and a nested
 * UserListView that holds the entity's children through a new ProjectChildAdapter. A click on the
 * button or on a child row is passed to the OnClickCallBack with a Bundle that carries the row
 * position and, for a child click, that child's bad code. The listeners call the callback without
 * a null check, so setOnClickCallBack must be called before the user can click.
 * notifyPositionChange lets the caller update one visible row's judge text and child list in
 * place, without rebinding the whole list.
 */
package com.example.ytqcwork.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.widget.UserListView;

import java.util.List;

public class ProjectParentAdapter extends BaseAdapter {

    private static final String TAG="YT**ProjectParentAdapter";
    private Context context;
    private List<ProjectParentEntity> list;
    private OnClickCallBack onClickCallBack;

    /**
     * The first view argument is the view that was clicked and the second is the other view in the
     * same row: (first_judge, lv_child) for a button click, and (lv_child, first_judge) for a
     * child row click.
     */
    public interface OnClickCallBack{
        void onClick(View parent, View child, Bundle params);
    }

    public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
    }

    public ProjectParentAdapter(Context context, List<ProjectParentEntity> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_project_parent, null);
            holder = new ViewHolder();
            holder.tv_main= convertView.findViewById(R.id.tv_main);
            holder.first_judge= convertView.findViewById(R.id.first_judge);
            holder.lv_child= convertView.findViewById(R.id.lv_child);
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
            // An empty or null first judge is shown as "Y".
            holder.first_judge.setText(first);
        } else {
            holder.first_judge.setText("Y");
        }
        // A single Bundle is shared by both listeners of this bind, so once a child row is
        // clicked, its bad_code stays in the bundle and is also sent with later button clicks
        // until the row is bound again.
        final Bundle bundle = new Bundle();
        bundle.putInt("position",position);
        // The listener is replaced on every bind, so a recycled row reports its current position
        // and not the one it showed before.
        holder.first_judge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogModel.i(TAG,"first_judge");
                onClickCallBack.onClick(holder.first_judge, holder.lv_child, bundle);
            }
        });
        if(projectChildEntities!=null&&projectChildEntities.size()>0){
            // A new child adapter is built on every bind, which makes the nested list show this
            // parent's children even when the row is recycled.
            ProjectChildAdapter projectChildAdapter=new ProjectChildAdapter(context,projectChildEntities);
            holder.lv_child.setAdapter(projectChildAdapter);
            holder.lv_child.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int positionChild, long id) {
                    // positionChild indexes the same list that was handed to the child adapter, so
                    // it picks the child row that was tapped.
                    String bad_code = projectChildEntities.get(positionChild).getBad_coder();
                    bundle.putString("bad_code", bad_code);
                    LogModel.i(TAG,"bad_code:"+bad_code);
                    onClickCallBack.onClick(holder.lv_child, holder.first_judge, bundle);
                }
            });
        } else {
            // Clearing both the adapter and the listener keeps a recycled row from showing, or
            // reacting for, the previous parent's children.
            holder.lv_child.setAdapter(null);
            holder.lv_child.setOnItemClickListener(null);
        }
        return convertView;
    }

    public void notifyPositionChange(ListView listView, int targetPosition,
                                     ProjectParentEntity parentEntity){
        // Example: with first visible position 5 and target 7, the row is child 2. A target above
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
