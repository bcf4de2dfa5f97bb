/*
 * Plain mutable holder for one board record. All ten fields are Strings with plain getters and
 * setters, null until set and never checked.
 */
package com.example.ytqcwork.entity;

/**
 * One qc_pcb board joined with its pcb_version row. system is the main_no / system_code value.
 */
public class PCBEntity {

    private String type;
    /**
     * A single field carries the value whichever of the two source columns supplied it, so a
     * reader cannot tell from this object which column it came from.
     */
    private String system;
    private String bad_code;
    private String site;
    /**
     * The result is stored as text. No fixed set of values is enforced here.
     */
    private String result;
    private String level;
    private String unit;
    /**
     * Photos are held as Strings, not as files or bytes. There are two independent slots, and
     * either may be null.
     */
    private String photo1;
    private String photo2;
    private String remark;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getBad_code() {
        return bad_code;
    }

    public void setBad_code(String bad_code) {
        this.bad_code = bad_code;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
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
