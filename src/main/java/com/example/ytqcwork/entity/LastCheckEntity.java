/*
 * Plain mutable holder for one previous-check row beside its current reading. All fields are
 * Strings, null until set, and no setter validates or converts a value.
 */
package com.example.ytqcwork.entity;

/**
 * One last_check_record row. current_time is the time of the listing, not a column.
 */
public class LastCheckEntity {

    private String code;
    private String content;
    /**
     * last_data and current_data are held side by side as text. Any comparison between them,
     * numeric or otherwise, is left to the code that reads this object.
     */
    private String last_data;
    private String last_time;
    private String current_data;
    private String result;
    /**
     * No column feeds this field, so it stays null unless whoever builds the listing sets it.
     */
    private String current_time;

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

    public String getLast_data() {
        return last_data;
    }

    public void setLast_data(String last_data) {
        this.last_data = last_data;
    }

    public String getLast_time() {
        return last_time;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public String getCurrent_data() {
        return current_data;
    }

    public void setCurrent_data(String current_data) {
        this.current_data = current_data;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCurrent_time() {
        return current_time;
    }

    public void setCurrent_time(String current_time) {
        this.current_time = current_time;
    }
}
