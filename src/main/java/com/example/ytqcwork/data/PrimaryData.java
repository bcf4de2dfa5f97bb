package com.example.ytqcwork.data;

import com.example.ytqcwork.entity.PrimaryChildEntity;
import com.example.ytqcwork.entity.PrimaryParentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed content of the side menu in PrimaryActivity. The group positions are fixed by the
 * activity's listeners: 0 is the company check (qc_plan PLAN_GS), 1 and 2 are outside checks
 * (PLAN_MT), 6 downloads data, 7 uploads photos and 8 opens the detection page. Groups 3-5 have
 * no children yet, and the command groups 6-8 have none.
 */
public class PrimaryData {

    /** Group names, in menu order. */
    private static final String[] GROUPS = {"公司内检", "公司外检一", "公司外检二", "公司外检三", "公司外检四", "公司外检五",
            "资料下载", "照片上传", "检测"};

    /** Plan kinds (qc_plan.kind) listed under the check groups 0-2. */
    private static final String[] KINDS = {"A", "B", "C", "D", "E"};

    public static List<PrimaryParentEntity> getPlanParent() {
        List<PrimaryParentEntity> list = new ArrayList<>();
        for (String name : GROUPS) {
            PrimaryParentEntity entity = new PrimaryParentEntity();
            entity.setName(name);
            list.add(entity);
        }
        return list;
    }

    /**
     * One child list per group, in group order, so the size equals the group count.
     */
    public static ArrayList<List<PrimaryChildEntity>> getPlanChild() {
        ArrayList<List<PrimaryChildEntity>> list = new ArrayList<>();
        for (int i = 0; i < GROUPS.length; i++) {
            List<PrimaryChildEntity> children = new ArrayList<>();
            if (i <= 2) {
                for (String kind : KINDS) {
                    PrimaryChildEntity entity = new PrimaryChildEntity();
                    entity.setName("检查计划" + kind);
                    entity.setKind(kind);
                    children.add(entity);
                }
            }
            list.add(children);
        }
        return list;
    }
}
