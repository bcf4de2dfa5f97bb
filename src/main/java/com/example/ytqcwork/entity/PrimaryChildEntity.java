package com.example.ytqcwork.entity;

/**
 * One child of a side menu group. kind is the plan kind (qc_plan.kind) it lists.
 */
public class PrimaryChildEntity {

    private String name;
    private String kind;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
