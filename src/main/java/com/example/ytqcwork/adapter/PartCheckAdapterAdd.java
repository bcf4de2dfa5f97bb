package com.example.ytqcwork.adapter;

import android.content.Context;

import com.example.ytqcwork.entity.CheckItemEntity;

import java.util.List;

/**
 * The added items (check_table_add) under lv_add of PartCheckFragment: the same read-only rows as
 * ProjectAddAdapter, opened through the list's onItemClick.
 */
public class PartCheckAdapterAdd extends ProjectAddAdapter {

    public PartCheckAdapterAdd(Context context, List<CheckItemEntity> list) {
        super(context, list);
    }
}
