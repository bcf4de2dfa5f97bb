/*
 * Plain mutable holder used for rows of both the base table and the added table. All ten fields
 * are Strings, null until set, and none is checked.
 */
package com.example.ytqcwork.entity;

/**
 * One spe_main or spe_main_add row. flag keys the added rows of spe_main_add.
 */
public class RemedyProjectEntity {

    /**
     * Base-table rows carry no such key, so code handling those rows should not rely on flag being
     * set.
     */
    private String flag;
    private String code;
    private String content;
    /**
     * The state is stored as text. This class enforces no set of states.
     */
    private String state;
    private String unit;
    private String grade;
    private String bad_code;
    /**
     * photo1 and photo2 are independent String slots, and either may be null.
     */
    private String photo1;
    private String photo2;
    private String remark;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getBad_code() {
        return bad_code;
    }

    public void setBad_code(String bad_code) {
        this.bad_code = bad_code;
    }

    public String getPhoto1() {
        return photo1;
    }

    public void setPhoto1(String photo1) {
        this.photo1 = photo1;
    }

    public String getPhoto2() {
        return photo2;
    }

    public void setPhoto2(String photo2) {
        this.photo2 = photo2;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
