package com.example.ytqcwork.entity;

/**
 * One check-box row: the shown name and whether it is ticked.
 */
public class CheckedEntity {

    private String name;
    private boolean checked;

    public CheckedEntity(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
