package com.example.ytqcwork.data;

import android.content.Context;
import android.os.Bundle;

import com.example.ytqcwork.entity.CheckItemEntity;

import java.util.List;

/**
 * Added check rows (check_table_add) for PartCheckFragment. The rows are the same ones
 * AddProjectActivity edits, so this only forwards to ProjectAddData.
 */
public class PartCheckDataAdd {

    /**
     * Inserts one blank added row with a new flag for the plan and returns all added rows.
     */
    public static List<CheckItemEntity> getListAdd(Context context, Bundle bundle) {
        return ProjectAddData.getAddList(context, bundle);
    }

    /**
     * All added rows of the plan (mfg, pre_date, kind).
     */
    public static List<CheckItemEntity> getList(Context context, Bundle bundle) {
        return ProjectAddData.getList(context, bundle);
    }
}
