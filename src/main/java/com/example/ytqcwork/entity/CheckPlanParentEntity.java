/*
 * Plain mutable holder for one plan row. Every field is a String that stays null until its setter
 * runs, and no setter checks or converts its value.
 */
package com.example.ytqcwork.entity;

/**
 * One plan (checked_rst row) in the plan list. name is the customer. check is "Y" when the
 * plan is selected for upload or download, "N" otherwise.
 */
public class CheckPlanParentEntity {

    /**
     * This is a String, not a boolean, so setCheck accepts any text, including null. Nothing here
     * limits it to the two documented values.
     */
    private String check;
    /**
     * Together with pre_date and kind, this forms the same trio that BalanceFragment and DownItem
     * use as a row key.
     */
    private String mfg;
    /**
     * This is kept as raw text. Nothing here parses the date or checks its format.
     */
    private String pre_date;
    private String kind;
    private String el_type;
    private String machine_type;
    private String name;
    private String address;
    private String contractor;
    private String phone;
    /**
     * This is also raw text. Comparing it with pre_date as dates requires parsing both first.
     */
    private String hope_date;
    /**
     * This is free text with no default. A plan whose result was never set returns null.
     */
    private String check_result;

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public String getPre_date() {
        return pre_date;
    }

    public void setPre_date(String pre_date) {
        this.pre_date = pre_date;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getEl_type() {
        return el_type;
    }

    public void setEl_type(String el_type) {
        this.el_type = el_type;
    }

    public String getMachine_type() {
        return machine_type;
    }

    public void setMachine_type(String machine_type) {
        this.machine_type = machine_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContractor() {
        return contractor;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHope_date() {
        return hope_date;
    }

    public void setHope_date(String hope_date) {
        this.hope_date = hope_date;
    }

    public String getCheck_result() {
        return check_result;
    }

    public void setCheck_result(String check_result) {
        this.check_result = check_result;
    }
}
