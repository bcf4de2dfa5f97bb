/*
 * Plain mutable holder for one part-change row. All thirteen fields are Strings with plain getters
 * and setters, null until set, and none is validated or converted.
 */
package com.example.ytqcwork.entity;

/**
 * One part_change_detail_table row.
 */
public class PartChangeEntity {

    /**
     * This is the same mfg value that pingheng_electricity and mfg_item use as a key elsewhere in
     * this code.
     */
    private String mfg;
    private String material_no;
    /**
     * This is one of two separate code fields, each set and read on its own. Neither is checked
     * against the other.
     */
    private String another_coder;
    private String safety_coder;
    /**
     * The quantity is kept as a String, so no numeric check happens here. Parsing it, and handling
     * empty or non-numeric text, falls to the code that reads it.
     */
    private String amount;
    private String unit;
    private String product_name;
    private String specifications;
    /**
     * Both apply_date and delivery_date are raw text with no format check. Ordering them, or
     * checking that delivery follows apply, needs parsing first.
     */
    private String apply_date;
    private String delivery_date;
    private String remark;
    /**
     * photo1 and photo2 are independent String slots. Either may be null, and nothing here
     * requires one before the other.
     */
    private String photo1;
    private String photo2;

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public String getMaterial_no() {
        return material_no;
    }

    public void setMaterial_no(String material_no) {
        this.material_no = material_no;
    }

    public String getAnother_coder() {
        return another_coder;
    }

    public void setAnother_coder(String another_coder) {
        this.another_coder = another_coder;
    }

    public String getSafety_coder() {
        return safety_coder;
    }

    public void setSafety_coder(String safety_coder) {
        this.safety_coder = safety_coder;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getSpecifications() {
        return specifications;
    }

    public void setSpecifications(String specifications) {
        this.specifications = specifications;
    }

    public String getApply_date() {
        return apply_date;
    }

    public void setApply_date(String apply_date) {
        this.apply_date = apply_date;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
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
}
