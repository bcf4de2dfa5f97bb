/*
 * Keeps plans and their check rows in step between the download database (DnDbHelper) and the
 * local up database (UpDbHelper). savePlan merges qc_plan into checked_rst, which getElvData lists
 * and getMfgData loads. saveType and saveResult update one checked_rst row. saveProject seeds
 * check_table from mfg_item, and checkItem checks up_check_item before upload. Each method opens
 * its links through getDBHelper(context).openLink() and closes them in a finally block with
 * closeLink. Every plan row is found by the same mfg, pre_date and kind triple.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckPlanParentEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Plan list of the up database (checked_rst), kept from the downloaded qc_plan rows, and the
 * check_table rows of one plan. Plans are keyed by mfg, pre_date and kind.
 */
public class CheckPlanData {

    private static final String TAG = "YT**CheckPlanData";

    /**
     * Copies the downloaded plans (dn qc_plan) into checked_rst. A plan that is not there yet is
     * inserted with is_first "0"; for a plan that is already there only the server columns are
     * refreshed, so the local check_result, is_first, machine_type, score and check_time stay as
     * they are. Local plans missing from the download are kept.
     */
    public static void savePlan(Context context) {
        // Both cursors and databases are declared outside the try so the finally block can close
        // whichever ones were opened before a failure.
        Cursor cr_dn = null;
        Cursor cr_up = null;
        SQLiteDatabase database_dn = null, database_up = null;
        try {
            database_dn = DnDbHelper.getDBHelper(context).openLink();
            database_up = UpDbHelper.getDBHelper(context).openLink();
            // Only the up database is written, so only it gets a transaction: every insert and
            // update of this run is committed together or not at all.
            database_up.beginTransaction();

            // Rows are read in _id order. If one mfg, pre_date and kind triple appears twice, the
            // first row inserts it and the second updates it, so the later row's server columns
            // are the ones kept.
            String sql_dn = "select * from qc_plan order by _id";
            cr_dn = database_dn.rawQuery(sql_dn, new String[]{});
            LogModel.i(TAG, "qc_plan:" + cr_dn.getCount());
            // An empty download writes nothing, but the empty transaction is still committed, and
            // every existing local plan stays.
            if (cr_dn.getCount() > 0) {
                int index_mfg = cr_dn.getColumnIndex("mfg");
                int index_kind = cr_dn.getColumnIndex("kind");
                int index_pre_check_date = cr_dn.getColumnIndex("pre_check_date");
                int index_kinds = cr_dn.getColumnIndex("kinds");
                int index_key_no = cr_dn.getColumnIndex("key_no");
                int index_sheet_no = cr_dn.getColumnIndex("sheet_no");
                int index_sheet_no_seq = cr_dn.getColumnIndex("sheet_no_seq");
                int index_app_key_no = cr_dn.getColumnIndex("app_key_no");
                int index_address = cr_dn.getColumnIndex("address");
                int index_customer = cr_dn.getColumnIndex("customer");
                int index_maintain_code = cr_dn.getColumnIndex("maintain_code");
                int index_contractor = cr_dn.getColumnIndex("contractor");
                int index_phone = cr_dn.getColumnIndex("phone");
                int index_hope_date = cr_dn.getColumnIndex("hope_date");
                int index_remark = cr_dn.getColumnIndex("remark");
                int index_el_type = cr_dn.getColumnIndex("el_type");
                int index_machine_type = cr_dn.getColumnIndex("machine_type");
                int index_last_time = cr_dn.getColumnIndex("last_time");

                while (cr_dn.moveToNext()) {
                    String mfg = cr_dn.getString(index_mfg);
                    String kind = cr_dn.getString(index_kind);
                    String pre_date = cr_dn.getString(index_pre_check_date);
                    // cv holds only the columns shared by insert and update; the key columns,
                    // machine_type and is_first are added in the insert branch alone, so an update
                    // never touches them.
                    ContentValues cv = new ContentValues();
                    cv.put("key_no", cr_dn.getString(index_key_no));
                    cv.put("sheet_no", cr_dn.getString(index_sheet_no));
                    cv.put("sheet_no_seq", cr_dn.getString(index_sheet_no_seq));
                    cv.put("app_key_no", cr_dn.getString(index_app_key_no));
                    cv.put("address", cr_dn.getString(index_address));
                    cv.put("customer", cr_dn.getString(index_customer));
                    cv.put("maintain_code", cr_dn.getString(index_maintain_code));
                    cv.put("contractor", cr_dn.getString(index_contractor));
                    cv.put("phone", cr_dn.getString(index_phone));
                    cv.put("hope_date", cr_dn.getString(index_hope_date));
                    cv.put("remark", cr_dn.getString(index_remark));
                    cv.put("el_type", cr_dn.getString(index_el_type));
                    // kinds "1" is the company check (PLAN_GS), "2" the outside check (PLAN_MT)
                    cv.put("plan_type", cr_dn.getString(index_kinds));
                    cv.put("last_time", cr_dn.getString(index_last_time));

                    // One checked_rst cursor is reused per download row: the previous row's cursor
                    // is closed before the next query, and the last one is closed in finally.
                    if (cr_up != null) {
                        cr_up.close();
                    }
                    // The count of this lookup picks the branch: 0 means a new plan, anything else
                    // an existing one.
                    String sql_up = "select * from 'checked_rst' where mfg=? and pre_date=? and kind=?";
                    cr_up = database_up.rawQuery(sql_up, new String[]{mfg, pre_date, kind});
                    if (cr_up.getCount() == 0) {
                        cv.put("mfg", mfg);
                        cv.put("pre_date", pre_date);
                        cv.put("kind", kind);
                        // The downloaded machine_type is used only for a new plan, so a type the
                        // user chose later through saveType survives a re-download.
                        cv.put("machine_type", cr_dn.getString(index_machine_type));
                        // "0" marks the type as not yet confirmed; saveType sets it to "1".
                        cv.put("is_first", "0");
                        database_up.insert("checked_rst", null, cv);
                    } else {
                        // The update uses the same triple as the lookup, so every local row
                        // matching it gets the server columns.
                        database_up.update("checked_rst", cv, "mfg=? and pre_date=? and kind=?",
                                new String[]{mfg, pre_date, kind});
                    }
                }
            }
            // Reached only when the loop finishes. If any query or write throws, endTransaction in
            // finally rolls back every row of this run.
            database_up.setTransactionSuccessful();
        } finally {
            if (cr_dn != null) cr_dn.close();
            if (cr_up != null) cr_up.close();
            // database_up is still null only when opening it failed, and then there is no
            // transaction to end.
            if (database_up != null) database_up.endTransaction();
            DnDbHelper.getDBHelper(context).closeLink();
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Plans of the bundle's kind, and of its plan type (key qc_plan) when one is given, ordered by
     * pre_date. Every entity starts unselected (check "N").
     */
    public static List<CheckPlanParentEntity> getElvData(Context context, Bundle bundle) {
        // An empty list is returned when no plan matches.
        List<CheckPlanParentEntity> list = new ArrayList<>();
        String kind = bundle.getString("kind");
        String plan_type = bundle.getString(YTConstants.QC_PLAN);
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // A null plan type returns every plan of the kind. A value such as "2" keeps only the
            // rows whose plan_type came from kinds "2" in savePlan.
            if (plan_type == null) {
                String sel = "select * from 'checked_rst' where kind=? order by pre_date";
                cursor = sql.rawQuery(sel, new String[]{kind});
            } else {
                String sel = "select * from 'checked_rst' where kind=? and plan_type=? order by pre_date";
                cursor = sql.rawQuery(sel, new String[]{kind, plan_type});
            }
            LogModel.i(TAG, "getElvData:" + cursor.getCount());
            if (cursor.getCount() > 0) {
                int index_mfg = cursor.getColumnIndex("mfg");
                int index_pre_date = cursor.getColumnIndex("pre_date");
                int index_kind = cursor.getColumnIndex("kind");
                int index_el_type = cursor.getColumnIndex("el_type");
                int index_machine_type = cursor.getColumnIndex("machine_type");
                int index_customer = cursor.getColumnIndex("customer");
                int index_address = cursor.getColumnIndex("address");
                int index_contractor = cursor.getColumnIndex("contractor");
                int index_phone = cursor.getColumnIndex("phone");
                int index_hope_date = cursor.getColumnIndex("hope_date");
                int index_check_result = cursor.getColumnIndex("check_result");
                while (cursor.moveToNext()) {
                    CheckPlanParentEntity entity = new CheckPlanParentEntity();
                    entity.setCheck("N");
                    entity.setMfg(cursor.getString(index_mfg));
                    entity.setPre_date(cursor.getString(index_pre_date));
                    entity.setKind(cursor.getString(index_kind));
                    entity.setEl_type(cursor.getString(index_el_type));
                    entity.setMachine_type(cursor.getString(index_machine_type));
                    // The search box calls contains on the name, so a missing customer becomes "".
                    String customer = cursor.getString(index_customer);
                    entity.setName(customer == null ? "" : customer);
                    entity.setAddress(cursor.getString(index_address));
                    entity.setContractor(cursor.getString(index_contractor));
                    entity.setPhone(cursor.getString(index_phone));
                    entity.setHope_date(cursor.getString(index_hope_date));
                    entity.setCheck_result(cursor.getString(index_check_result));
                    list.add(entity);
                }
            }
        } finally {
            // There is no catch here, so a query failure reaches the caller, but only after the
            // cursor and link are closed.
            if (cursor != null) cursor.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return list;
    }

    /**
     * Returns a new bundle with every checked_rst column of the plan named by backBundle's mfg,
     * pre_date and kind (customer also as "name"). Errors are only logged: the caller runs in a
     * click callback, and it always gets at least the key.
     */
    public static Bundle getMfgData(Context context, Bundle backBundle) {
        // The three key values go into the bundle before the query, so a failed or empty lookup
        // still returns them.
        Bundle bundle = new Bundle();
        String mfg = backBundle.getString("mfg");
        String pre_date = backBundle.getString("pre_date");
        String kind = backBundle.getString("kind");
        bundle.putString("mfg", mfg);
        bundle.putString("pre_date", pre_date);
        bundle.putString("kind", kind);
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sel = "select * from 'checked_rst' where mfg=? and pre_date=? and kind=?";
            cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind});
            // Only the first matching row is read. With no match the bundle holds just mfg,
            // pre_date and kind.
            if (cursor.moveToFirst()) {
                // Each column is read with getString and stored under its own name, so the key
                // entries are rewritten with the stored values, and extra columns such as
                // machine_type or is_first become available to the caller.
                for (String column : cursor.getColumnNames()) {
                    bundle.putString(column, cursor.getString(cursor.getColumnIndex(column)));
                }
                // name mirrors customer; it is null when the stored customer is null.
                bundle.putString("name", bundle.getString("customer"));
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            if (cursor != null) cursor.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "getMfgData:" + bundle);
        return bundle;
    }

    /**
     * Stores the plan's overall result (bundle key "result", "Y" or "N") and stamps check_time.
     * Runs on the UI thread from a dialog button, so errors are only logged.
     */
    public static void saveResult(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String result = bundle.getString("result");
        // The timestamp is taken before opening the database.
        String check_time = FormatModel.dataFormat(0);
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'checked_rst' set check_result=?,check_time=? where mfg=? and pre_date=? and kind=?";
            // When no row matches the triple, the statement changes nothing and raises no error.
            sql.execSQL(sql_up, new String[]{result, check_time, mfg, pre_date, kind});
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Stores the chosen machine type and marks it confirmed (is_first "1"), so opening the plan
     * again does not ask for the type.
     */
    public static void saveType(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String machine_type = bundle.getString("machine_type");
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "update 'checked_rst' set machine_type=?,is_first=? where mfg=? and pre_date=? and kind=?";
            // Unlike saveResult, there is no catch here: a failure reaches the caller after the
            // link is closed.
            sql.execSQL(sql_up, new String[]{machine_type, "1", mfg, pre_date, kind});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Seeds check_table for the plan from the unit's mfg_item rows, once: when check_table already
     * has rows for mfg, pre_date and kind nothing is written, so it is safe on every list load.
     */
    public static void saveProject(Context context, Bundle bundle) throws Exception {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String key_no = bundle.getString("key_no");

        Cursor cr_up = null;
        Cursor cr_dn = null;
        SQLiteDatabase database_up = null;
        // The early return and the missing-data exception both happen before beginTransaction. The
        // flag keeps finally from ending a transaction that never began.
        boolean inTransaction = false;
        try {
            SQLiteDatabase database_dn = DnDbHelper.getDBHelper(context).openLink();
            database_up = UpDbHelper.getDBHelper(context).openLink();

            // Only existence matters, so selecting _id is enough.
            String sel_up = "select _id from 'check_table' where mfg=? and pre_date=? and kind=?";
            cr_up = database_up.rawQuery(sel_up, new String[]{mfg, pre_date, kind});
            LogModel.i(TAG, "check_table:" + cr_up.getCount());
            if (cr_up.getCount() > 0) {
                // Returning from inside the try still runs finally, which closes the cursor and
                // both links.
                return;
            }

            // mfg_item is keyed by mfg_no, which is matched against the plan's mfg.
            String sel_dn = "select * from mfg_item where mfg_no=?";
            cr_dn = database_dn.rawQuery(sel_dn, new String[]{mfg});
            LogModel.i(TAG, "mfg_item:" + cr_dn.getCount());
            // Same message as ElevatorData: without mfg_item rows there is nothing to check.
            if (cr_dn.getCount() == 0) {
                // Thrown before any write, so check_table is left untouched and the caller
                // receives the message text.
                throw new Exception("请先下载作番资料");
            }

            int index_position = cr_dn.getColumnIndex("position");
            int index_checked = cr_dn.getColumnIndex("checked");
            int index_main_item = cr_dn.getColumnIndex("main_item");
            int index_item_code = cr_dn.getColumnIndex("item_code");
            int index_subitem = cr_dn.getColumnIndex("subitem");
            int index_para = cr_dn.getColumnIndex("para");
            int index_rank_depart = cr_dn.getColumnIndex("rank_depart");
            int index_rank_level = cr_dn.getColumnIndex("rank_level");
            int index_order_main = cr_dn.getColumnIndex("order_main");
            int index_order_sub = cr_dn.getColumnIndex("order_sub");
            int index_limit_lower = cr_dn.getColumnIndex("limit_lower");
            int index_limit_upper = cr_dn.getColumnIndex("limit_upper");
            int index_regular = cr_dn.getColumnIndex("regular");
            int index_need_photo1 = cr_dn.getColumnIndex("need_photo1");
            int index_need_photo2 = cr_dn.getColumnIndex("need_photo2");

            // One check_time for every row of this seeding; all rows go in or none.
            String check_time = FormatModel.dataFormat(0);
            database_up.beginTransaction();
            inTransaction = true;
            while (cr_dn.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("position", cr_dn.getString(index_position));
                cv.put("mfg", mfg);
                cv.put("kind", kind);
                cv.put("pre_date", pre_date);
                cv.put("key_no", key_no);
                cv.put("main_item", cr_dn.getString(index_main_item));
                // mfg_item's item_code and subitem are stored under check_table's bad_coder and
                // bad_item names.
                cv.put("bad_coder", cr_dn.getString(index_item_code));
                cv.put("bad_item", cr_dn.getString(index_subitem));
                // Every seeded row starts with first_judge "Y".
                cv.put("first_judge", "Y");
                // As in check_table_01: "X" (not applicable) only when mfg_item says so.
                if ("X".equals(cr_dn.getString(index_checked)))
                    cv.put("second_judge", "X");
                else
                    cv.put("second_judge", "Y");
                // data, remark and month_point start as empty strings, not null.
                cv.put("data", "");
                cv.put("data_unit", cr_dn.getString(index_para));
                cv.put("duty_unit", cr_dn.getString(index_rank_depart));
                cv.put("duty_grade", cr_dn.getString(index_rank_level));
                cv.put("remark", "");
                cv.put("order_main", cr_dn.getString(index_order_main));
                cv.put("order_sub", cr_dn.getString(index_order_sub));
                cv.put("need_photo1", cr_dn.getString(index_need_photo1));
                cv.put("need_photo2", cr_dn.getString(index_need_photo2));
                cv.put("limit_lower", cr_dn.getString(index_limit_lower));
                cv.put("limit_upper", cr_dn.getString(index_limit_upper));
                cv.put("regular", cr_dn.getString(index_regular));
                cv.put("month_point", "");
                cv.put("check_time", check_time);
                database_up.insert("check_table", null, cv);
            }
            // Committed only after every mfg_item row has been inserted. An exception inside the
            // loop leaves this unset, so endTransaction in finally discards the partial rows.
            database_up.setTransactionSuccessful();
        } finally {
            if (cr_up != null) cr_up.close();
            if (cr_dn != null) cr_dn.close();
            if (inTransaction) database_up.endTransaction();
            DnDbHelper.getDBHelper(context).closeLink();
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }

    /**
     * Check before upload: every required catalog item (up_check_item is_must "Y") of every plan
     * must be checked. A plan whose catalog was never opened counts as not checked. Throws one
     * exception naming every unfinished plan and item.
     */
    public static void checkItem(Context context, List<Bundle> list) throws Exception {
        // Collects one line per unfinished plan across the whole list, so the user sees every
        // problem at once instead of only the first.
        StringBuilder builder = new StringBuilder();
        Cursor cr_all = null;
        Cursor cr_must = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            for (Bundle bundle : list) {
                String mfg = bundle.getString("mfg");
                String pre_date = bundle.getString("pre_date");
                String kind = bundle.getString("kind");

                // The cursor from the previous plan is closed before it is replaced, and the last
                // one is closed in finally.
                if (cr_all != null) cr_all.close();
                String sel_all = "select _id from up_check_item where mfg=? and pre_date=? and kind=?";
                cr_all = sql.rawQuery(sel_all, new String[]{mfg, pre_date, kind});
                // No up_check_item rows at all means the catalog was never opened. The plan gets a
                // not-checked line, and continue skips the required-item query.
                if (cr_all.getCount() == 0) {
                    builder.append(mfg).append(" 未检查\n");
                    continue;
                }

                if (cr_must != null) cr_must.close();
                // The is_check null test is needed because in SQL is_check<>'Y' is not true for a
                // null is_check, so unchecked rows with no value would otherwise be missed.
                String sel_must = "select check_item from up_check_item where mfg=? and pre_date=? and kind=?"
                        + " and is_must=? and (is_check is null or is_check<>?)";
                cr_must = sql.rawQuery(sel_must, new String[]{mfg, pre_date, kind, "Y", "Y"});
                if (cr_must.getCount() > 0) {
                    int index_check_item = cr_must.getColumnIndex("check_item");
                    StringBuilder items = new StringBuilder();
                    while (cr_must.moveToNext()) {
                        // Items are joined with "、", so required items A and B give "A、B".
                        if (items.length() > 0) items.append("、");
                        items.append(cr_must.getString(index_check_item));
                    }
                    builder.append(mfg).append(" 未完成：").append(items).append("\n");
                }
            }
        } finally {
            if (cr_all != null) cr_all.close();
            if (cr_must != null) cr_must.close();
            UpDbHelper.getDBHelper(context).closeLink();
        }
        // The exception is raised after the links are closed. An empty list, or plans with every
        // required item checked, leaves the builder empty and returns normally. trim drops the
        // last line's trailing newline.
        if (builder.length() > 0) {
            LogModel.i(TAG, "checkItem:" + builder);
            throw new Exception(builder.toString().trim());
        }
    }
}
