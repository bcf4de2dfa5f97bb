/*
 * Creates the qcUpData tables by running one CREATE TABLE IF NOT EXISTS statement after another on
 * a database passed in by UpDbHelper, from onCreate and on version changes. Many tables repeat the
 * mfg, kind and pre_date columns, and most add upload_flag and check_time.
 */
package com.example.ytqcwork.db;

import android.database.sqlite.SQLiteDatabase;

public class UpDbModel {
    private SQLiteDatabase db;

    /**
     * The database stays owned by UpDbHelper; this class only runs statements on it.
     */
    public UpDbModel(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * No statement depends on another, and each uses IF NOT EXISTS. A rerun after an upgrade
     * therefore adds only missing tables and leaves existing columns unchanged.
     */
    public void createTable() {
        //检查记录
        String checked_rst = "create table if not exists 'checked_rst' (" +
                "_id integer primary key autoincrement, mfg text, pre_date text, " +
                "kind text ,key_no text,sheet_no text ,sheet_no_seq text ," +
                "app_key_no text ,check_time,check_result, address text," +
                "is_first varchar (2),customer text,maintain_code text," +
                "contractor text,phone text,hope_date text,remark text, score integer," +
                "plan_type text,el_type text, machine_type text,last_time text);";
        // check_time and check_result have no declared type, so SQLite gives them no affinity and
        // stores each value as passed. SQLite accepts the single-quoted table names used here as
        // identifiers.
        db.execSQL(checked_rst);

        //检查状态
        String up_check_item = "create table if not exists up_check_item (" +
                "_id integer primary key autoincrement, " +
                "mfg text, pre_date text,  kind text ,score integer," +
                "check_item text,is_must text,is_check text," +
                "icon integer,item_id text,catalog integer,check_time text, flag text);";
        // up_check_item keeps score, icon and catalog as integers, while most values elsewhere are
        // text.
        db.execSQL(up_check_item);

        //整改记录
        String up_remedy = "create table if not exists 'spe_main' (" +
                "_id integer primary key autoincrement, flag2 text,key_no text, mfg text, kind text, " +
                "pre_date text, code text,  content text,  state text, " +
                "unit text,  grade text,  bad_code text, photo1 text,  photo2 text, " +
                "upload_flag text, check_time text, flag text, remark text);";
        // spe_main and spe_main_add have identical columns, so a row can be copied between them
        // column for column.
        db.execSQL(up_remedy);

        //新增整改记录
        String up_remedy_add = "create table if not exists 'spe_main_add' (" +
                "_id integer primary key autoincrement, flag2 text,key_no text, mfg text, kind text, " +
                "pre_date text, code text,  content text,  state text, " +
                "unit text,  grade text,  bad_code text, photo1 text,  photo2 text, " +
                "upload_flag text, check_time text, flag text, remark text);";
        db.execSQL(up_remedy_add);

        //上期检查记录
        String up_last_check =
                "CREATE TABLE IF NOT EXISTS 'last_check_record' (" +
                        "_id integer primary key autoincrement, mfg text, " +
                        " kind text,  pre_date text, bad_code text, " +
                        " bad_content text, last_data text,  data text, " +
                        " result text, last_check_time text, upload_flag text,  remark text,check_time text);";
        // last_check_record keeps last_data next to data, and last_check_time next to check_time,
        // in one row.
        db.execSQL(up_last_check);

        //零件更换记录表
        String up_part_change =
                "CREATE TABLE IF NOT EXISTS 'part_change_detail_table' (" +
                        "_id integer primary key autoincrement, key_no text,  mfg text, kind text,  pre_date text," +
                        "material_no text, another_coder text,  safety_coder text, amount text,  unit text, " +
                        "product_name text,  specifications text, apply_date text,  delivery_date text, remark text, " +
                        " photo1 text, photo2 text,  upload_flag text, check_time text);";
        db.execSQL(up_part_change);

        //检查项记录表
        String up_check_table =
                "CREATE TABLE IF NOT EXISTS 'check_table' (" +
                        "_id integer primary key autoincrement, flag2 text," +
                        " mfg text, kind text,  pre_date text, position text," +
                        " flag text,key_no text,  main_item text, first_judge text, " +
                        " bad_coder text, bad_item text, data text, data_unit text," +
                        "second_judge text,  duty_unit text, duty_grade text,  remark text," +
                        "order_main varchar (3),order_sub varchar (3),need_photo1 varchar (2)," +
                        "need_photo2 varchar (2)," +
                        "limit_lower text ,limit_upper text ,regular text ," +
                        "month_point text,  check_time text);";
        // check_table, check_table_01 and check_table_add share their leading columns; check_table
        // itself has no photo1, photo2 or upload_flag.
        db.execSQL(up_check_table);

        String up_check_table_01 =
                "CREATE TABLE IF NOT EXISTS 'check_table_01' (" +
                        "_id integer primary key autoincrement, flag2 text," +
                        " mfg text, kind text,  pre_date text, position text," +
                        " flag text,key_no text,  main_item text, first_judge text, " +
                        " bad_coder text, bad_item text, data text, data_unit text," +
                        "second_judge text,  duty_unit text, duty_grade text,  remark text," +
                        "order_main varchar (3),order_sub varchar (3),need_photo1 varchar (2)," +
                        "need_photo2 varchar (2),photo1 text,  photo2 text, upload_flag text," +
                        "checked varchar (2),limit_lower text ,limit_upper text ,regular text ," +
                        "month_point text,  check_time text);";
        // check_table_01 adds photo1, photo2, upload_flag and checked to the check_table layout,
        // so code that writes it must supply those as well.
        db.execSQL(up_check_table_01);

        //新增检查项记录表
        String up_check_table_add =
                "CREATE TABLE IF NOT EXISTS 'check_table_add' (" +
                        "_id integer primary key autoincrement, flag2 text," +
                        " mfg text, kind text,  pre_date text, position text," +
                        " flag text,key_no text,  main_item text, first_judge text, " +
                        " bad_coder text, bad_item text, data text, data_unit text," +
                        "second_judge text,  duty_unit text, duty_grade text,  remark text," +
                        " photo1 text,  photo2 text, upload_flag text," +
                        "month_point text,  check_time text);";
        // check_table_add omits order_main, order_sub, the need_photo flags and the limit and
        // regular columns, but keeps photo1, photo2 and upload_flag.
        db.execSQL(up_check_table_add);

        // 巡检数据关联记录表
        String up_excel = "CREATE TABLE IF NOT EXISTS  'check_related_record_table'(" +
                " _id integer primary key , mfg text , pre_date text , kind text, " +
                "file_name text ,upload_flag text,check_time text );";
        // This _id is an integer primary key without autoincrement, so it aliases the rowid and
        // SQLite assigns one when an insert leaves it out.
        db.execSQL(up_excel);

        //上传签字
        String up_sign = "CREATE TABLE IF NOT EXISTS 'otheritem'(" +
                " _id integer primary key , mfg text ,kind text, pre_date text , " +
                "item_name text,item_value text,ckresult text,ckdate text," +
                "remark text,cktype text,upload_flag text );";
        // otheritem uses ckresult, ckdate and cktype and has no check_time column, unlike the
        // tables around it.
        db.execSQL(up_sign);

        //平衡电源记录
        String up_balance = "CREATE TABLE IF NOT EXISTS 'pingheng_electricity'(" +
                " _id integer primary key autoincrement, mfg text,  kind text,  pre_date text, " +
                "bc_up text,  bc_dn text," +
                " check_time text,upload_flag text );";
        // bc_up and bc_dn are text columns, so numbers written there are stored as text.
        db.execSQL(up_balance);

        //版本信息记录
        String up_pcb = "CREATE TABLE IF NOT EXISTS 'pcb_version'(" +
                " _id integer primary key autoincrement, mfg text,  kind text,  pre_date text, " +
                "pcb_type text,  system_code text, site_code text," +
                "  judge text, duty_unit text,  duty_level text," +
                " bad_code text,  photo1 text, photo2 text,  remark text, upload_flag text," +
                "  check_time text );";
        // pcb_version rows carry pcb_type, system_code and site_code alongside judge, duty and
        // bad_code columns and two photo columns.
        db.execSQL(up_pcb);

        //井道构造
        String up_shaft_struct =
                "CREATE TABLE IF NOT EXISTS 'jingdao_structure'(" +
                        " _id integer primary key , mfg text , pre_date text , kind text, " +
                        "shaft_left text,shaft_after text, shaft_right text , upload_flag text, check_time text );";
        // jingdao_structure holds shaft_left, shaft_after and shaft_right as three text columns in
        // a single row per check.
        db.execSQL(up_shaft_struct);

        //不合格原因
        String up_unqualified_reason =
                "CREATE TABLE IF NOT EXISTS 'unqualified_reason'(" +
                        " _id integer primary key , mfg text , pre_date text , kind text, " +
                        "unqualified_reason text,  upload_flag text, check_time text );";
        db.execSQL(up_unqualified_reason);

        //问卷调查发现缺陷内容记录表
        String up_questionnaire =
                "CREATE TABLE IF NOT EXISTS 'discovery_content'(" +
                        " _id integer primary key , mfg text , pre_date text , kind text, " +
                        "level text,content text,reason text,unit text ,name text ,phone text," +
                        "upload_flag text,check_time text );";
        db.execSQL(up_questionnaire);

        //图片
        String up_picture = "CREATE TABLE IF NOT EXISTS up_picture (_id integer primary key , file_name text ,upload_flag text,check_time text );";
        // up_picture has no mfg, kind or pre_date columns; apart from _id, file_name is its only
        // identifying column.
        db.execSQL(up_picture);

    }
}
