package com.example.ytqcwork.entity;

import java.util.List;
import java.util.Map;

/**
 * One catalog group of up_check_item rows. Each child map has the keys "name" (String),
 * "icon" (Integer) and "id" (String).
 */
public class GroupCatalogEntity {

    private String title;
    private String id;
    private List<Map<String, Object>> children;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Map<String, Object>> getChildren() {
        return children;
    }

    public void setChildren(List<Map<String, Object>> children) {
        this.children = children;
    }
}
