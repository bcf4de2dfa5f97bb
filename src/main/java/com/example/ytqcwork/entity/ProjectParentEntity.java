package com.example.ytqcwork.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One main_item group with its check rows. Passed through Bundle.putSerializable, so the child
 * list must be serializable too (callers always use ArrayList).
 */
public class ProjectParentEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String main_item;
    private String first_judge;
    private List<ProjectChildEntity> childEntityList;

    public String getMain_item() {
        return main_item;
    }

    public void setMain_item(String main_item) {
        this.main_item = main_item;
    }

    public String getFirst_judge() {
        return first_judge;
    }

    public void setFirst_judge(String first_judge) {
        this.first_judge = first_judge;
    }

    public List<ProjectChildEntity> getChildEntityList() {
        return childEntityList;
    }

    public void setChildEntityList(List<ProjectChildEntity> childEntityList) {
        this.childEntityList = childEntityList;
    }
}
