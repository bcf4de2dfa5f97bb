package com.example.ytqcwork.entity;

/**
 * One group of the side menu.
 */
public class PrimaryParentEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
