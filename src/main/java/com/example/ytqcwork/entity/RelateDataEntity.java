/*
 * Plain mutable holder for one related-data row: item, type and two name/spec pairs, all Strings,
 * null until set.
 */
package com.example.ytqcwork.entity;

/**
 * One qc_relate row of a unit.
 */
public class RelateDataEntity {

    private String item;
    /**
     * name1 with spec1, and name2 with spec2, form two independent pairs. Nothing checks that
     * either pair is complete.
     */
    private String name1;
    private String spec1;
    private String name2;
    private String spec2;
    private String type;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getSpec1() {
        return spec1;
    }

    public void setSpec1(String spec1) {
        this.spec1 = spec1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getSpec2() {
        return spec2;
    }

    public void setSpec2(String spec2) {
        this.spec2 = spec2;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
