/*
 * Copies one inspection's reference data from the download database (DnDbHelper) into working rows
 * of the upload database (UpDbHelper), for the mfg, pre_date and kind carried in a Bundle. save
 * runs the steps in order: check items, remedies, last-check records, part changes and special
 * items, and an exception from any step stops the ones after it. Each step reads source rows for
 * the mfg, inserts an upload row only where none exists for its key, then deletes upload rows of
 * the same mfg, pre_date and kind whose code no longer appears in the source. Rows already present
 * are not overwritten, so values recorded in them survive a repeated save. Check items and special
 * items share check_table_01 and split it by main_item, so each step's delete pass leaves the
 * other's rows alone.
 */
package com.example.ytqcwork.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state beyond the log tag; every step opens and releases both database links inside its
 * own try/finally, so steps share no open cursors between them.
 */
public class ElevatorData {

	private final static String TAG = "YT**ElevatorData";

	/**
	 * saveCheckItem runs first and throws when mfg_item has no rows for the mfg, so nothing is
	 * written by the later steps for an inspection without a check list. extras must carry mfg,
	 * pre_date and kind; some steps also read key_no and YTConstants.QC_PLAN.
	 */
	public static void save(Context context, Bundle extras) throws Exception {

		saveCheckItem(context, extras);
		saveRemedy(context, extras);
		saveLastCheck(context, extras);
		saveLastCheck(context, extras);
		savePartChange(context, extras);
		saveSpecialItem(context, extras);
	}

	/**
	 * Mirrors qc_remedy rows for the mfg into spe_main, each source spe_no becoming a spe_main
	 * code; new rows get fixed defaults (state Y, unit 11, grade B, upload_flag 0) plus the key_no
	 * from extras.
	 */
	private static void saveRemedy(Context context, Bundle extras) {

		String mfg, pre_date, kind, sql, check_item;

		Cursor crDn = null;
		Cursor crUp = null;
		Cursor crUse = null;
		// Label of the up_check_item row that is zeroed when the mfg has no remedies.
		check_item = context.getString(R.string.remedy_project);

		try {
			SQLiteDatabase dnSql = DnDbHelper.getDBHelper(context).openLink();
			SQLiteDatabase upSql = UpDbHelper.getDBHelper(context).openLink();

			mfg = extras.getString("mfg");
			pre_date = extras.getString("pre_date");
			kind = extras.getString("kind");

			String key_no = extras.getString("key_no");

			sql = "select * from qc_remedy where mfg=?";
			crDn = dnSql.rawQuery(sql, new String[] { mfg });

			// Computed once per call, so every row inserted in this call gets the same check_time.
			String check_time = FormatModel.dataFormat(0);
			LogModel.i(TAG, "saveRemedy:" + crDn.getCount());
			if (crDn.getCount() > 0) {
				int index_spe_no = crDn.getColumnIndex("spe_no");
				int index_spe_content = crDn.getColumnIndex("spe_content");
				List<String> listUseItem = new ArrayList<String>();
				while (crDn.moveToNext()) {
					String code = crDn.getString(index_spe_no);
					String content = crDn.getString(index_spe_content);
					// The key uses the order mfg,code,pre_date,kind here and in the delete pass
					// below; both must build the same string for contains to match. Example: mfg
					// M1, code C7, pre_date D, kind K gives "M1,C7,D,K".
					listUseItem.add(mfg + ',' + code + ',' + pre_date + ','
							+ kind);

					LogModel.i(TAG, "code:" + code);
					String sql_up = "select * from 'spe_main' where mfg=? and code=? and pre_date=? and kind=?";
					// Closes the previous iteration's cursor before the variable is reused; only
					// the last one is left for the finally block.
					if (crUp != null)
						crUp.close();
					crUp = upSql.rawQuery(sql_up, new String[] { mfg, code,
							pre_date, kind });
					// Inserts only when absent, so an existing spe_main row keeps its content,
					// state and remark.
					if (crUp.getCount() == 0) {

						ContentValues cv = new ContentValues();

						cv.put("mfg", mfg);
						cv.put("kind", kind);
						cv.put("pre_date", pre_date);

						cv.put("code", code);
						cv.put("content", content);
						cv.put("state", "Y");
						cv.put("unit", "11");
						cv.put("grade", "B");
						cv.put("key_no", key_no);
						cv.put("upload_flag", "0");
						cv.put("remark", "");
						cv.put("bad_code", "QX1301");
						cv.put("check_time", check_time);
						upSql.insert("spe_main", null, cv);

					}
				}

				// 更新---本地多余的删除
				String sel1 = "select *  from 'spe_main'where  mfg = ? and pre_date=? and kind=?";
				// Any local code missing from listUseItem has been dropped from qc_remedy and is
				// deleted. Example: source codes A and B with local rows A, B and C deletes only
				// C.
				crUse = upSql.rawQuery(sel1, new String[] { mfg, pre_date, kind });
				if (crUse.getCount() > 0) {
					int index_code = crUse.getColumnIndex("code");
					while (crUse.moveToNext()) {
						String code = crUse.getString(index_code);
						String temp = mfg + ',' + code + ',' + pre_date + ','
								+ kind;
						if (listUseItem.contains(temp)) {
							// do nothing
						} else {
							String del = "delete from 'spe_main'where  mfg = ? and pre_date=? and kind=? and code=? ";
							upSql.execSQL(del, new String[] { mfg, pre_date,
									kind, code });
						}
					}
				}

			} else {// 无整改项时，该检查项记为已检查、得分0
				// With no source remedies, spe_main is neither filled nor pruned; the matching
				// up_check_item row is set to score 0 and is_check Y instead.
				String up1 = "update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
				upSql.execSQL(up1, new Object[] { "0", "Y", mfg, pre_date, kind,
						check_item });
			}
		} finally {
			// Runs even when a query throws, closing every cursor before the links are released,
			// so each openLink above is matched by a closeLink.
			if (crDn != null)
				crDn.close();
			if (crUp != null)
				crUp.close();
			if (crUse != null)
				crUse.close();

			DnDbHelper.getDBHelper(context).closeLink();
			UpDbHelper.getDBHelper(context).closeLink();
		}
	}

	/**
	 * Mirrors qc_last rows, in _id order, into last_check_record keyed by item_code (stored as
	 * bad_code). New rows start with result Y and empty data, carrying the source para as
	 * last_data and last_check_date as last_check_time.
	 */
	private static void saveLastCheck(Context context, Bundle extras) {

		String mfg, pre_date, kind, sql;

		Cursor crDn = null;
		Cursor crUp = null;
		Cursor crUse = null;
		try {
			SQLiteDatabase sql_dn = DnDbHelper.getDBHelper(context).openLink();
			SQLiteDatabase sql_up = UpDbHelper.getDBHelper(context).openLink();

			mfg = extras.getString("mfg");
			pre_date = extras.getString("pre_date");
			kind = extras.getString("kind");

			sql = "select * from qc_last where mfg =? order by _id";

			crDn = sql_dn.rawQuery(sql, new String[] { mfg });

			if (crDn.getCount() > 0) {

				int index_item_code = crDn.getColumnIndex("item_code");
				int index_item_remark = crDn.getColumnIndex("item_remark");
				int index_para = crDn.getColumnIndex("para");
				int index_last_check_date = crDn.getColumnIndex("last_check_date");

				String check_time = FormatModel.dataFormat(0);
				List<String> listUseItem = new ArrayList<String>();
				while (crDn.moveToNext()) {
					String bad_code = crDn.getString(index_item_code);
					// Key order here is mfg,pre_date,kind,bad_code, the same order the delete pass
					// below rebuilds.
					listUseItem.add(mfg + ',' + pre_date + ',' + kind + ','
							+ bad_code);
					String content = crDn.getString(index_item_remark);
					String last_data = crDn.getString(index_para);
					String last_time = crDn.getString(index_last_check_date);
					String selUp = "select * from 'last_check_record' where mfg=? and pre_date=? and kind=? and bad_code=? ";
					if (crUp != null)
						crUp.close();
					crUp = sql_up.rawQuery(
							selUp,
							new String[] { mfg, pre_date, kind, bad_code });
					// An existing record keeps its result, data and remark; only missing codes are
					// inserted.
					if (crUp.getCount() == 0) {

						ContentValues cv = new ContentValues();

						cv.put("mfg", mfg);
						cv.put("kind", kind);
						cv.put("pre_date", pre_date);

						cv.put("bad_code", bad_code);
						cv.put("bad_content", content);
						cv.put("last_data", last_data);
						cv.put("result", "Y");
						cv.put("data", "");
						cv.put("remark", "");
						cv.put("last_check_time", last_time);
						cv.put("upload_flag", "0");
						cv.put("check_time", check_time);
						sql_up.insert("last_check_record", null, cv);

					}

				}

				// 更新---本地多余的删除
				String sel1 = "select *  from 'last_check_record'where  mfg = ? and pre_date=? and kind=?";
				// Deletes local records for this inspection whose bad_code no longer appears in
				// qc_last.
				crUse = sql_up.rawQuery(sel1, new String[] { mfg, pre_date,
						kind });
				if (crUse.getCount() > 0) {
					int index_bad_code = crUse.getColumnIndex("bad_code");
					while (crUse.moveToNext()) {
						String bad_code = crUse.getString(index_bad_code);
						String temp = mfg + ',' + pre_date + ',' + kind + ','
								+ bad_code;
						if (listUseItem.contains(temp)) {
							// do nothing
						} else {
							String del = "delete from 'last_check_record'where  mfg = ? and pre_date=? and kind=? and bad_code=? ";
							sql_up.execSQL(del, new String[] { mfg, pre_date,
									kind, bad_code });
						}
					}
				}

			} else {// 无巡回点检记录时，该检查项记为已检查、得分0
				// No source records: the up_check_item row labelled by R.string.last_check gets
				// score 0 and is_check Y.
				String check_item = context.getString(R.string.last_check);
				String up1 = "update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
				sql_up.execSQL(up1, new Object[] { "0", "Y", mfg, pre_date,
						kind, check_item });
			}

		} finally {

			if (crDn != null)
				crDn.close();
			if (crUp != null)
				crUp.close();
			if (crUse != null)
				crUse.close();
			DnDbHelper.getDBHelper(context).closeLink();
			UpDbHelper.getDBHelper(context).closeLink();

		}
	}

	/**
	 * Mirrors qc_chang_part rows into part_change_detail_table, keyed by critical_no (stored as
	 * safety_coder). Columns are renamed on the way: sheet_no to material_no, part_no to
	 * another_coder, qtys to amount, part_name to product_name, part_size to specifications and
	 * out_date to delivery_date.
	 */
	private static void savePartChange(Context context, Bundle extras) {

		String mfg, pre_date, kind, sql;

		Cursor crDn = null;
		Cursor crUp = null;
		Cursor crUse = null;
		List<String> listUseItem = new ArrayList<String>();
		try {
			SQLiteDatabase dnSql = DnDbHelper.getDBHelper(context).openLink();
			SQLiteDatabase upSql = UpDbHelper.getDBHelper(context).openLink();
			mfg = extras.getString("mfg");
			pre_date = extras.getString("pre_date");
			kind = extras.getString("kind");
			String key_no = extras.getString("key_no");

			sql = "select * from qc_chang_part where mfg =? order by _id";

			crDn = dnSql.rawQuery(sql, new String[] { mfg });

			String check_time = FormatModel.dataFormat(0);

			if (crDn.getCount() > 0) {
				int index_sheet_no = crDn.getColumnIndex("sheet_no");
				int index_another_part_no = crDn.getColumnIndex("part_no");
				int index_safety_part_code = crDn.getColumnIndex("critical_no");
				int index_number = crDn.getColumnIndex("qtys");
				int index_unit = crDn.getColumnIndex("unit");
				int index_product_name = crDn.getColumnIndex("part_name");
				int index_specifications = crDn.getColumnIndex("part_size");
				int index_date_of_application = crDn.getColumnIndex("apply_date");
				int index_delivery_date = crDn.getColumnIndex("out_date");
				while (crDn.moveToNext()) {
					String material_no = crDn.getString(index_sheet_no);
					String another_coder = crDn.getString(index_another_part_no);
					String safety_coder = crDn.getString(index_safety_part_code);
					String amount = crDn.getString(index_number);
					String unit = crDn.getString(index_unit);
					String product_name = crDn.getString(index_product_name);
					String specifications = crDn.getString(index_specifications);
					String apply_date = crDn.getString(index_date_of_application);
					String delivery_date = crDn.getString(index_delivery_date);
					listUseItem.add(mfg + ',' + pre_date + ',' + kind + ','
							+ safety_coder);
					// The existence check matches on mfg, safety_coder, pre_date and kind, the key
					// the delete pass below and the readers of this table use.
					String sql_up = "select * from 'part_change_detail_table' where mfg=? and safety_coder=? and pre_date=? and kind=?";
					if (crUp != null)
						crUp.close();
					crUp = upSql.rawQuery(sql_up, new String[] { mfg,
							safety_coder, pre_date, kind });
					// Rows already present for this safety_coder are left as they are, whatever
					// their other columns hold.
					if (crUp.getCount() == 0) {

						ContentValues cv = new ContentValues();

						cv.put("mfg", mfg);
						cv.put("kind", kind);
						cv.put("key_no", key_no);
						cv.put("pre_date", pre_date);

						cv.put("material_no", material_no);
						cv.put("another_coder", another_coder);
						cv.put("safety_coder", safety_coder);
						cv.put("amount", amount);
						cv.put("unit", unit);
						cv.put("product_name", product_name);
						cv.put("specifications", specifications);
						cv.put("check_time", check_time);
						cv.put("apply_date", apply_date);
						cv.put("delivery_date", delivery_date);
						cv.put("upload_flag", "0");

						upSql.insert("part_change_detail_table", null, cv);

					}
				}

				// 更新---本地多余的删除
				String sel1 = "select *  from 'part_change_detail_table'where  mfg = ? and pre_date=? and kind=?";
				// Deletes local part rows whose safety_coder is not among the keys collected
				// above.
				crUse = upSql.rawQuery(sel1, new String[] { mfg, pre_date, kind });
				if (crUse.getCount() > 0) {
					int index_safety_coder = crUse.getColumnIndex("safety_coder");
					while (crUse.moveToNext()) {
						String safety_coder = crUse.getString(index_safety_coder);
						String temp = mfg + ',' + pre_date + ',' + kind + ','
								+ safety_coder;
						if (listUseItem.contains(temp)) {
							// do nothing
						} else {
							String del = "delete from 'part_change_detail_table'where  mfg = ? and pre_date=? and kind=? and safety_coder=? ";
							upSql.execSQL(del, new String[] { mfg, pre_date, kind, safety_coder });
						}
					}
				}

			} else {// 无零件更换记录时，该检查项记为已检查、得分0
				// No part changes for the mfg: the up_check_item row labelled by
				// R.string.parts_replace gets score 0 and is_check Y.
				String check_item_1 = context.getString(R.string.parts_replace);
				String up1 = "update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
				upSql.execSQL(up1, new Object[] { "0", "Y", mfg, pre_date,
						kind, check_item_1 });
			}

		} finally {

			if (crDn != null)
				crDn.close();
			if (crUp != null)
				crUp.close();
			if (crUse != null)
				crUse.close();
			DnDbHelper.getDBHelper(context).closeLink();
			UpDbHelper.getDBHelper(context).closeLink();

		}
	}

	/**
	 * Mirrors mfg_item rows, matched on mfg_no, into check_table_01 keyed by item_code (stored as
	 * bad_coder), then derives each main item's first_judge, then removes stale rows outside the
	 * special main item. It is the only step that fails when its source is empty.
	 */
	private static void saveCheckItem(Context context, Bundle extras) throws Exception {

		String mfg, pre_date, kind, sql;
		SQLiteDatabase dnSql, upSql;
		Cursor cr = null;

		mfg = extras.getString("mfg");
		pre_date = extras.getString("pre_date");
		kind = extras.getString("kind");

		Cursor crDn = null;
		Cursor crUp = null;
		Cursor crItem = null;
		Cursor crUse = null;
		try {
			dnSql = DnDbHelper.getDBHelper(context).openLink();
			upSql = UpDbHelper.getDBHelper(context).openLink();

			sql = "select *  from mfg_item where mfg_no=?";
			crDn = dnSql.rawQuery(sql, new String[] { mfg });

			String check_time = FormatModel.dataFormat(0);

			List<String> listUseItem = new ArrayList<String>();
			if (crDn.getCount() > 0) {

				int index_position = crDn.getColumnIndex("position");
				int index_checked = crDn.getColumnIndex("checked");
				int index_main_item = crDn.getColumnIndex("main_item");
				int index_item_code = crDn.getColumnIndex("item_code");
				int index_subitem = crDn.getColumnIndex("subitem");
				int index_para = crDn.getColumnIndex("para");
				int index_rank_depart = crDn.getColumnIndex("rank_depart");
				int index_rank_level = crDn.getColumnIndex("rank_level");
				int index_order_main = crDn.getColumnIndex("order_main");
				int index_order_sub = crDn.getColumnIndex("order_sub");
				int index_limit_lower = crDn.getColumnIndex("limit_lower");
				int index_limit_upper = crDn.getColumnIndex("limit_upper");
				int index_regular = crDn.getColumnIndex("regular");

				int index_need_photo1 = crDn.getColumnIndex("need_photo1");
				int index_need_photo2 = crDn.getColumnIndex("need_photo2");

				String units, need_photo1, rank_depart, rank_level, need_photo2, position, main_item, bad_item, item_code, order_main, order_sub, limit_lower, limit_upper, regular, checked;

				while (crDn.moveToNext()) {
					position = crDn.getString(index_position);
					main_item = crDn.getString(index_main_item);
					bad_item = crDn.getString(index_subitem);
					item_code = crDn.getString(index_item_code);
					listUseItem.add(mfg + ',' + pre_date + ',' + kind + ','
							+ item_code);
					units = crDn.getString(index_para);
					rank_depart = crDn.getString(index_rank_depart);
					rank_level = crDn.getString(index_rank_level);
					need_photo1 = crDn.getString(index_need_photo1);
					need_photo2 = crDn.getString(index_need_photo2);
					order_main = crDn.getString(index_order_main);
					order_sub = crDn.getString(index_order_sub);
					limit_lower = crDn.getString(index_limit_lower);
					limit_upper = crDn.getString(index_limit_upper);
					regular = crDn.getString(index_regular);
					checked = crDn.getString(index_checked);

					// 更新---没有的时候新建
					String selUp = "select *  from 'check_table_01'where  mfg = ? and pre_date=? and kind=? and bad_coder=? ";
					if (crUp != null)
						crUp.close();
					crUp = upSql.rawQuery(selUp, new String[] { mfg, pre_date, kind, item_code });
					if (crUp.getCount() == 0) {

						ContentValues cv = new ContentValues();

						cv.put("position", position);
						cv.put("mfg", mfg);
						cv.put("kind", kind);
						cv.put("pre_date", pre_date);

						cv.put("main_item", main_item);
						cv.put("bad_coder", item_code);
						cv.put("bad_item", bad_item);
						cv.put("first_judge", "Y");
						// Items whose checked flag is exactly X start with second_judge X; any
						// other value, null included, starts as Y. first_judge starts as Y and may
						// be set to X by the pass below.
						if ("X".equals(checked))
							cv.put("second_judge", "X");
						else {
							cv.put("second_judge", "Y");
						}
						cv.put("data", "");
						cv.put("order_main", order_main);
						cv.put("order_sub", order_sub);
						cv.put("duty_unit", rank_depart);
						cv.put("duty_grade", rank_level);
						cv.put("data_unit", units);
						cv.put("upload_flag", 0);
						cv.put("photo1", "");
						cv.put("photo2", "");
						cv.put("remark", "");
						cv.put("limit_lower", limit_lower);
						cv.put("limit_upper", limit_upper);
						cv.put("regular", regular);
						cv.put("checked", checked);
						cv.put("check_time", check_time);
						cv.put("need_photo1", need_photo1);
						cv.put("need_photo2", need_photo2);
						upSql.insert("check_table_01", null, cv);

					}

				}

				LogModel.i(TAG, "up001");
				// Collects every distinct main_item of the inspection, including rows written
				// earlier by saveSpecialItem; the ordering does not affect the result.
				String select_main = "select distinct main_item from 'check_table_01' where  mfg = ? and pre_date=? and kind=? " + "  order by order_main, order_sub";
				crItem = upSql.rawQuery(select_main, new String[] { mfg,
						pre_date, kind });
				List<String> list = new ArrayList<String>();
				if (crItem.getCount() > 0) {

					int index_main_item1 = crItem.getColumnIndex("main_item");
					while (crItem.moveToNext()) {
						main_item = crItem.getString(index_main_item1);
						list.add(main_item);
					}
				}
				String select_child;
				// 更新主项第一次判定结果
				for (int i = 0; i < list.size(); i++) {
					main_item = list.get(i);
					select_child = "select * from 'check_table_01' where  mfg =? and pre_date=? and kind=? and  main_item =? order by main_item";
					if (cr != null)
						cr.close();
					cr = upSql.rawQuery(select_child, new String[] { mfg,
							pre_date, kind, main_item });

					// Defaults to Y and is replaced by the first child's second_judge when a row
					// can be read.
					String firstY = "Y";
					boolean isSame = true;
					if (cr.getCount() > 0) {
						int index_second_judge = cr
								.getColumnIndex("second_judge");
						// moveToFirst consumes row one, so the moveToNext loop starts at row two
						// and compares each later child with it.
						if (cr.moveToFirst()) {
							firstY = cr.getString(index_second_judge);
						}

						while (cr.moveToNext()) {
							String nextY = cr.getString(index_second_judge);
							// One child that differs from the first is enough to keep first_judge.
							if (!firstY.equals(nextY)) {
								isSame = false;
							}
						}

						// 子项二次判定与首项相同且为X时，主项一次判定置为X
						if (isSame) {
							// Writes only when every child holds X. Example: X, X, X sets
							// first_judge X on all rows of that main item; X, Y or Y, Y writes
							// nothing, leaving first_judge as stored.
							if ("X".equals(firstY)) {
								String up_first = "update 'check_table_01' set first_judge =?  where  mfg =? and pre_date=? and kind=? and  main_item =? ";
								upSql.execSQL(up_first, new String[] {firstY, mfg, pre_date, kind, main_item });
							}
						}

					}
				}
				LogModel.i(TAG, "up002");

				// 更新---本地多余的删除
				String sel1 = "select *  from 'check_table_01'where  mfg = ? and pre_date=? and kind=?" + " and main_item <> ?";
				// Excludes the main_item value that saveSpecialItem uses, so its rows survive here
				// even though their codes never appear in mfg_item.
				crUse = upSql.rawQuery(sel1, new String[] { mfg, pre_date,
						kind, "\u7279\u6b8a\u529f\u80fd" });
				if (crUse.getCount() > 0) {
					int index_bad_coder = crUse.getColumnIndex("bad_coder");
					while (crUse.moveToNext()) {
						String bad_coder = crUse.getString(index_bad_coder);
						String temp = mfg + ',' + pre_date + ',' + kind + ','
								+ bad_coder;
						if (listUseItem.contains(temp)) {
							// do nothing
						} else {
							// Repeats the main_item exclusion so the delete cannot reach special
							// rows sharing a bad_coder.
							String del = "delete from 'check_table_01'where  mfg = ? and pre_date=? and kind=?" + " and bad_coder=?" + "and main_item <> ? ";
							upSql.execSQL(del, new String[] { mfg, pre_date,
									kind, bad_coder, "\u7279\u6b8a\u529f\u80fd" });
						}
					}
				}

			} else {
				// No mfg_item rows: throws with a fixed message that save passes on, skipping the
				// remaining steps; the finally block still closes cursors and links.
				throw new Exception("\u8bf7\u5148\u4e0b\u8f7d\u4f5c\u756a\u8d44\u6599");
			}

		} finally {
			if (crDn != null)
				crDn.close();
			if (crUp != null)
				crUp.close();
			if (crItem != null)
				crItem.close();
			if (cr != null)
				cr.close();
			if (crUse != null)
				crUse.close();
			DnDbHelper.getDBHelper(context).closeLink();
			UpDbHelper.getDBHelper(context).closeLink();

		}
	}

	/**
	 * Mirrors qc_relate rows of type s for the mfg into check_table_01 under one fixed main_item,
	 * with bad_coder from item and bad_item from spec1. New rows get empty order and limit fields,
	 * duty_grade B and a duty_unit chosen by the QC plan. With no source rows it does nothing, so
	 * existing special rows stay.
	 */
	private static void saveSpecialItem(Context context, Bundle extras) throws Exception {

		String mfg, pre_date, kind, main_item, sql;
		SQLiteDatabase dnSql, upSql;

		mfg = extras.getString("mfg");
		pre_date = extras.getString("pre_date");
		kind = extras.getString("kind");
		main_item = "\u7279\u6b8a\u529f\u80fd";// 特殊功能
		String qcPlan = extras.getString(YTConstants.QC_PLAN);

		Cursor crDn = null;
		Cursor crUp = null;
		Cursor crUse = null;
		List<String> listUseItem = new ArrayList<String>();
		try {
			dnSql = DnDbHelper.getDBHelper(context).openLink();

			upSql = UpDbHelper.getDBHelper(context).openLink();

			sql = "select * from qc_relate where mfg =?and type=? ";
			crDn = dnSql.rawQuery(sql, new String[] { mfg, "s" });

			String check_time = FormatModel.dataFormat(0);

			if (crDn.getCount() > 0) {
				int index_bad_coder = crDn.getColumnIndex("item");
				int index_bad_item = crDn.getColumnIndex("spec1");

				String selUp;
				String bad_coder, bad_item;

				while (crDn.moveToNext()) {
					bad_coder = crDn.getString(index_bad_coder);
					bad_item = crDn.getString(index_bad_item);

					// 更新---判定没有的时候新建
					selUp = "select *  from 'check_table_01'where  mfg = ? and pre_date=?"
							+ "and kind=? and bad_coder=? ";
					if (crUp != null)
						crUp.close();
					// This lookup matches any main_item, so a code already present as a regular
					// check item is not inserted again here, though it still joins listUseItem.
					crUp = upSql.rawQuery(selUp, new String[] { mfg, pre_date,
							kind, bad_coder });

					listUseItem.add(mfg + ',' + pre_date + ',' + kind + ','
							+ bad_coder);
					if (crUp.getCount() == 0) {
						ContentValues cv = new ContentValues();

						cv.put("position", main_item);
						cv.put("mfg", mfg);
						cv.put("kind", kind);
						cv.put("pre_date", pre_date);

						cv.put("main_item", main_item);
						cv.put("bad_coder", bad_coder);
						cv.put("bad_item", bad_item);
						cv.put("first_judge", "Y");

						cv.put("second_judge", "Y");
						cv.put("data", "");

						cv.put("order_main", "");
						cv.put("order_sub", "");

						// Uses 16 when the plan from extras equals YTConstants.PLAN_GS and 26 for
						// any other value, null included.
						if (YTConstants.PLAN_GS.equals(qcPlan))
							cv.put("duty_unit", "16");
						else
							cv.put("duty_unit",
									"26");

						cv.put("duty_grade", "B");
						cv.put("data_unit", "");
						cv.put("upload_flag", 0);

						cv.put("photo1", "");
						cv.put("photo2", "");
						cv.put("remark", "");
						cv.put("limit_lower", "");
						cv.put("limit_upper", "");
						cv.put("regular", "");
						cv.put("checked", "");
						cv.put("check_time", check_time);

						cv.put("need_photo1", "");
						cv.put("need_photo2", "");
						upSql.insert("check_table_01", null, cv);

					}

				}

				// 更新---本地多余的删除
				String sel1 = "select *  from 'check_table_01'where  mfg = ? and pre_date=? and kind=?" + "and main_item=?";
				// Checks only rows of the special main item, the rows this step owns in
				// check_table_01.
				crUse = upSql.rawQuery(sel1, new String[] { mfg, pre_date,
						kind, main_item });
				if (crUse.getCount() > 0) {
					int index_bad_coder1 = crUse.getColumnIndex("bad_coder");
					while (crUse.moveToNext()) {
						bad_coder = crUse.getString(index_bad_coder1);
						String temp = mfg + ',' + pre_date + ',' + kind + ','
								+ bad_coder;
						if (listUseItem.contains(temp)) {
							// do nothing
						} else {
							String del = "delete from 'check_table_01'where  mfg = ? and pre_date=? and kind=? and bad_coder=?" + "and main_item=? ";
							upSql.execSQL(del, new String[] { mfg, pre_date,
									kind, bad_coder, main_item });
						}
					}
				}

			}
		} finally {
			if (crDn != null)
				crDn.close();
			if (crUp != null)
				crUp.close();
			if (crUse != null)
				crUse.close();
			DnDbHelper.getDBHelper(context).closeLink();
			UpDbHelper.getDBHelper(context).closeLink();

		}
	}
}
