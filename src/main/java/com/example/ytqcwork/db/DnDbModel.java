/*
 * Defines the qcData schema as a series of CREATE TABLE IF NOT EXISTS statements run on a database
 * passed in by DnDbHelper. createTable runs from onCreate, and the static tabs array names the
 * tables that DnDbHelper drops or empties. Each statement uses IF NOT EXISTS, so running
 * createTable over an existing schema leaves those tables and their rows as they are.
 */
package com.example.ytqcwork.db;

import android.database.sqlite.SQLiteDatabase;

public class DnDbModel {

    /**
     * Holds the caller's database without opening or closing it, so its lifetime stays with
     * DnDbHelper.
     */
    DnDbModel(SQLiteDatabase db) {
        this.db = db;
    }

    private SQLiteDatabase db;

    void createTable() {
        // qc_mob declares no primary key, so SQLite's implicit rowid is its only row identity.
        String qc_mob = "CREATE TABLE IF NOT EXISTS qc_mob (imei text ,employee_no text ," +
                "version text ,cnt text ,auth text ,imei2 text,sdate text );";
        db.execSQL(qc_mob);

        // With autoincrement, ids of deleted rows are not reused. SQLite does not enforce the
        // varchar(3) sizes; those columns get text affinity.
        String qc_plan = "create table if not exists qc_plan (_id integer primary key autoincrement, " +
                "contractor text , address text , machine_type text ," +
                "sheet_no_seq text , kind text , pre_check_date text ," +
                "app_key_no text , kinds text , remark text , con_mode text , " +
                "sheet_no text , phone text , order_main varchar (3)," +
                "order_sub varchar (3),last_time text , maintain_code text , " +
                "hope_date text , mfg text , customer text , key_no text,el_type text);";
        db.execSQL(qc_plan);

        //qc_excel
        String qc_excel = "create table if not exists qc_excel (" +
                "_id integer primary key autoincrement, " +
                "name text,url text,short_name text," +
                "timestamp text,flag text);";
        db.execSQL(qc_excel);

        // This _id is an integer primary key without autoincrement, so it aliases the rowid and
        // the id of a deleted last row can be handed out again.
        String qc_type = "create table if not exists qc_type (_id integer primary key , machine_type  text , item_code text );";
        db.execSQL(qc_type);

        // The table is named qc_itemV21, and queries and the tabs list refer to it by that name.
        String qc_item = "create table if not exists qc_itemV21 (_id integer primary key , item_code  text ,  rank_depart_gs " +
                "text ,el_type  text , is_mt  text , order_sub  text , mt_check  text , rank_seq  text , " +
                "remark  text , rank_level  text , gs_check  text , para  text , main_safe_item " +
                "text , rank_code text ,bad_point text , order_main text , subitem  text , " +
                "position text , rank_depart_mt text , month_point text , main_item  text , mid_check " +
                "text ,last_time text,need_photo1 varchar (2),need_photo2 varchar (2));";
        db.execSQL(qc_item);

        // mfg_item is created here but is not named in tabs, so dropDB and deleteDB leave it
        // alone.
        String mfg_item = "create table if not exists mfg_item (_id integer primary key , mfg_no text , kind varchar (3)," +
                "pre_date text, position  text , checked  varchar (2) , limit_lower text ,limit_upper text ," +
                "regular text , main_item text ,rank_code  text , rank_seq  text ,  item_code text ," +
                "subitem  text , para  text ,  rank_depart text ,rank_level  text , remark  text , " +
                " order_main text ,order_sub  text , el_type  text ,  need_photo1 varchar (2),need_photo2 varchar (2));";
        db.execSQL(mfg_item);

        String qc_pcb = "create table if not exists qc_pcb (_id integer primary key , mfg  text ,  main_no text ," +
                "main_code  text , part_name  text , status  text , pcb_type  text );";
        db.execSQL(qc_pcb);

        String qc_relate = "create table if not exists qc_relate (_id integer primary key , mfg  text ,  item text ," +
                "name1  text , spec1  text , name2  text , spec2  text , type  text);";
        db.execSQL(qc_relate);

        String qc_remedy = "CREATE TABLE IF NOT EXISTS qc_remedy (_id integer primary key , " +
                "mfg  text , spe_no text , spe_content " +
                "text , finish_date text );";
        db.execSQL(qc_remedy);

        String qc_last = "create table if not exists qc_last (_id integer primary key , mfg  text , " +
                " item_code text ,item_remark  text , para  text , sch_code  text , last_check_date  text );";
        db.execSQL(qc_last);

        String qc_chang_part = "CREATE TABLE IF NOT EXISTS qc_chang_part(" +
                "_id integer primary key autoincrement, " +
                "mfg text,sheet_no text,  part_no text, " +
                "critical_no text,  qtys text, unit text, " +
                " part_name text, part_size text,  apply_date text, out_date text);";
        db.execSQL(qc_chang_part);

        String qc_duty_unit = "CREATE TABLE IF NOT EXISTS qc_duty_unit(" +
                "_id integer primary key autoincrement, " +
                "el_type text, duty_depart text, mt text, gs text);";
        db.execSQL(qc_duty_unit);

    }

    /**
     * DnDbHelper's drop and delete loops walk this array in order; a table is dropped on a version
     * change only if it is named here.
     */
    static String[] tabs = new String[]{"qc_mob", "qc_plan",
            "qc_excel", "qc_type", "qc_itemV21", "qc_pcb", "qc_relate", "qc_remedy",
            "qc_last","qc_chang_part","qc_duty_unit"};

}
