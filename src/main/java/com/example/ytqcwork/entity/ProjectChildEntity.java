/*
 * Mutable holder for one check row. It is serializable so it can travel inside its parent group
 * through a Bundle. The fields are Strings except for an int colour flag and a boolean photo
 * requirement.
 */
package com.example.ytqcwork.entity;

import java.io.Serializable;

/**
 * One check row of a main_item group. param holds the data_unit column.
 */
public class ProjectChildEntity implements Serializable {

    /**
     * Declared explicitly so the serialized form's identity does not depend on a value the
     * compiler would otherwise compute. All the fields below are primitives or Strings, which
     * Serializable can write.
     */
    private static final long serialVersionUID = 1L;

    /**
     * As an int, this reads as 0 on any row that was never given a flag.
     */
    private int color_flag;
    private String bad_coder;
    private String bad_item;
    private String data;
    private String param;
    /**
     * This is text like the other judge and duty fields. No set of allowed values is enforced
     * here.
     */
    private String second_judge;
    private String duty_unit;
    private String duty_grade;
    private String remark;
    /**
     * photo1 and photo2 are text and may be null. Nothing in this class ties them to needPhoto.
     */
    private String photo1;
    private String photo2;
    /**
     * This defaults to false, so the flag reads false until setNeedPhoto(true) is called.
     */
    private boolean needPhoto;

    public int getColor_flag() {
        return color_flag;
    }

    public void setColor_flag(int color_flag) {
        this.color_flag = color_flag;
    }

    public String getBad_coder() {
        return bad_coder;
    }

    public void setBad_coder(String bad_coder) {
        this.bad_coder = bad_coder;
    }

    public String getBad_item() {
        return bad_item;
    }

    public void setBad_item(String bad_item) {
        this.bad_item = bad_item;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getSecond_judge() {
        return second_judge;
    }

    public void setSecond_judge(String second_judge) {
        this.second_judge = second_judge;
    }

    public String getDuty_unit() {
        return duty_unit;
    }

    public void setDuty_unit(String duty_unit) {
        this.duty_unit = duty_unit;
    }

    public String getDuty_grade() {
        return duty_grade;
    }

    public void setDuty_grade(String duty_grade) {
        this.duty_grade = duty_grade;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public boolean isNeedPhoto() {
        return needPhoto;
    }

    public void setNeedPhoto(boolean needPhoto) {
        this.needPhoto = needPhoto;
    }
}
