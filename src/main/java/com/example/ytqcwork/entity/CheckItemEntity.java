/*
 * Holds the columns of one check row, all as strings except color_flag, with getters and setters
 * and no other logic. Readers such as ProjectAddData.readEntity fill it from a cursor, one entity
 * per row.
 */
package com.example.ytqcwork.entity;

/**
 * One row of check_table, check_table_01 or check_table_add. color_flag 0 marks a main_item
 * header row (main_item and first_judge only), 1 a detail row.
 */
public class CheckItemEntity {

    private String main_item;
    /**
     * For rows created by ProjectAddData.getAddList this starts as "Y", and so does second_judge.
     */
    private String first_judge;
    /**
     * This is an int field, so a new entity that never calls setColor_flag counts as a header row
     * (0); ProjectAddData.readEntity sets it to 1.
     */
    private int color_flag;
    private String bad_coder;
    private String bad_item;
    private String data;
    private String data_unit;
    private String second_judge;
    private String duty_unit;
    private String duty_grade;
    private String remark;
    /**
     * photo1 and photo2 hold the saved file path written for photo_position "01" and "02"; both
     * are empty strings on a newly added row.
     */
    private String photo1;
    private String photo2;
    /**
     * For check_table_add rows this is the row's _id as a string, which is the key getEntity looks
     * up within a plan.
     */
    private String flag;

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

    public int getColor_flag() {
        return color_flag;
    }

    /**
     * Only 0 and 1 have a meaning in the class comment; any other value is stored without a check.
     */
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

    public String getData_unit() {
        return data_unit;
    }

    public void setData_unit(String data_unit) {
        this.data_unit = data_unit;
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

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
