package com.mivino.applibrary.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivino.applibrary.util.AirLog;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the helper open a different file, leaving existing data behind.
     */
    public final static String DATABASE_NAME = "modelv10.0894.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and the new number on the
     * next open; onUpgrade handles old versions 1 and 2.
     */
    public final static int DATABASE_VERSION = 3;

    public final static String networkTableName = "network";
    public final static String apDeviceTableName = "apDevice";
    public final static String apConnectedTableName = "apConnectedDevice";
    public final static String keysTableName = "keys";
    public final static String loginTableName = "login";
    public final static String logTableName = "log";

    /**
     * Static, so each new DatabaseHelper replaces the list for every user of the class; it holds
     * the six table-name constants in declaration order.
     */
    private static ArrayList<String> tableNames;

    private final static String DATABASE_CREATE = "create table network (id integer primary key autoincrement," +
            "ssid text, mac text); " +
            "create table apDevice (id integer primary key autoincrement, networkId integer, " +
            "name text, mac1 text, " +
            "mac2 text, mac2g text, " +
            "ip text, " +
            "sn text, mn text, " +
            "pUrl text, source integer, " +
            "label text, " +
            "x integer, y integer, isCCAEnabled integer, deviceModelType text, deviceModelNumber text, " +
            "uptime real, version text); " +
            "create table apConnectedDevice (id integer primary key autoincrement, apId integer, ip text, mac text, " +
            "label text, deviceType integer, x integer, y integer, isActive integer, apMac text, " +
            "lastSeenDate datetime);" +
            "create table keys(id integer primary key autoincrement, key text, value text);";


    private static String createDatabaseSql = "create table network (id integer primary key autoincrement," +
            "ssid text, mac text); " +
            "create table apDevice (id integer primary key autoincrement, networkId integer, " +
            "name text, mac1 text, " +
            "mac2 text, mac2g text, " +
            "ip text, " +
            "sn text, mn text, " +
            "pUrl text, source integer, " +
            "label text, " +
            "x integer, y integer, isCCAEnabled integer, deviceModelType text, deviceModelNumber text, " +
            "uptime real, version text); " +
            "create table apConnectedDevice (id integer primary key autoincrement, apId integer, ip text, mac text, " +
            "label text, deviceType integer, x integer, y integer, isActive integer, apMac text, " +
            "lastSeenDate datetime);" +
            "create table keys(id integer primary key autoincrement, key text, value text);";

    private static String createNetworkSql = "create table IF NOT EXISTS network (id integer primary key autoincrement," +
            "ssid text, mac text);";

    /**
     * Carries meshId, isConfigDefault and isSentToGasso, the columns checkDB adds to older
     * apDevice tables, so fresh and upgraded tables end with the same columns.
     */
    private static String createApDeviceSql = "create table IF NOT EXISTS apDevice (id integer primary key autoincrement, networkId integer, " +
            "name text, mac1 text, " +
            "mac2 text, mac2g text, " +
            "ip text, " +
            "sn text, mn text, " +
            "pUrl text, source integer, " +
            "label text, " +
            "x integer, y integer, isCCAEnabled integer, deviceModelType text, deviceModelNumber text, " +
            "uptime real, version text, meshId text, isConfigDefault integer, isSentToGasso integer default 0);";

    /**
     * Includes isChanged, which checkDB adds to apConnectedDevice on upgrade.
     */
    private static String createApConnectedDeviceSql = "create table IF NOT EXISTS apConnectedDevice (id integer primary key autoincrement, " +
            "apId integer, ip text, mac text, " +
            "label text, deviceType integer, x integer, y integer, isActive integer, apMac text, " +
            "lastSeenDate datetime, isChanged integer);";

    private static String createKeysSql = "create table IF NOT EXISTS keys(id integer primary key autoincrement, key text, value text); " +
            "create table network (id integer primary key autoincrement," +
            "ssid text, mac text);";

    /**
     * meshId is the primary key, so the table holds at most one row per mesh id.
     */
    private static String createLoginSql = "create table IF NOT EXISTS login(meshId text primary key, userName text, password text);";

    private static String createLogSql = "create table IF NOT EXISTS log(id integer primary key autoincrement, " +
            "date text, " +
            "ssid text, " +
            "message text);";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        tableNames = new ArrayList<>();
        tableNames.add(networkTableName);
        tableNames.add(apDeviceTableName);
        tableNames.add(apConnectedTableName);
        tableNames.add(keysTableName);
        tableNames.add(loginTableName);
        tableNames.add(logTableName);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(createNetworkSql);
        database.execSQL(createApConnectedDeviceSql);
        database.execSQL(createApDeviceSql);
        database.execSQL(createKeysSql);
        database.execSQL(createLoginSql);
        database.execSQL(createLogSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // An upgrade from version 1, to 2 or to 3, creates the log table.
        switch (oldVersion) {
            case 1:
                switch (newVersion) {
                    case 2:
                    case 3:
                        db.execSQL(createLogSql);
                }
        }
        // Any install older than version 3 gets the login table and the columns added since
        // version 1 where it lacks them. The column check keeps a column from being added twice.
        if(oldVersion<3){// check db if missing columns exist
            AirLog.Log_i("old version detected checking db for version", -12);
            // createLoginSql uses IF NOT EXISTS, so this does not fail when the table is already
            // there.
            db.execSQL(createLoginSql);
            checkDB(db);
        }
    }

    /**
     * Run on a version 1 database that lacks all five later columns, this issues five ALTER TABLE
     * statements; run again on the same database, it issues none.
     */
    public void checkDB(SQLiteDatabase db){
        //test version
        boolean apDevice_versionExists = checkDBColumnWithTableName(db,apDeviceTableName,"version");
        if(apDevice_versionExists){
            AirLog.Log_i("version is exist no need to check.", -12);
        }else{
            AirLog.Log_i("version is not exist adding to database", -12);
            addColumnWithTableName(db,apDeviceTableName,"version","text");

        }
        if (!checkDBColumnWithTableName(db, apDeviceTableName, "meshId")) {
            addColumnWithTableName(db, apDeviceTableName, "meshId", "text");
        }
        if (!checkDBColumnWithTableName(db, apDeviceTableName, "isConfigDefault")) {
            addColumnWithTableName(db, apDeviceTableName, "isConfigDefault", "integer");
        }
        if (!checkDBColumnWithTableName(db, apDeviceTableName, "isSentToGasso")) {
            addColumnWithTableName(db, apDeviceTableName, "isSentToGasso", "integer default 0");
        }
        if (!checkDBColumnWithTableName(db, apConnectedTableName, "isChanged")) {
            addColumnWithTableName(db, apConnectedTableName, "isChanged", "integer");
        }

    }

    public boolean checkDBColumnWithTableName(SQLiteDatabase db,String tableName, String columnName){
        boolean isExist = false;
        try {
            // Table names cannot be bound as arguments, so the name is concatenated. checkDB
            // passes only the table-name constants.
            Cursor data = db.rawQuery("PRAGMA table_info("+tableName+")", null);
            // moveToFirst is false on an empty cursor, which skips the loop.
            if (data.moveToFirst()) {
                do {
                    if (columnName.equals(data.getString(1))) {
                        isExist = true;
                    }
                } while (data.moveToNext());
            }
            data.close();
        }catch (Exception e){
            AirLog.Log_i("eror detected in checkDBColumnWithTableName, could not check if table exist", -12);
        }
        return isExist;
    }

    /**
     * Concatenates the parts into one statement, so columnType may carry a default clause. For
     * example ("apDevice", "isSentToGasso", "integer default 0") gives ALTER TABLE apDevice ADD
     * COLUMN isSentToGasso integer default 0, and SQLite then reports 0 for that column in rows
     * already stored. Errors, such as a column that already exists, are logged and not rethrown.
     */
    public void addColumnWithTableName(SQLiteDatabase db,String tableName, String columnName,String columnType){
        String dbStatement = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
        try {

            db.execSQL(dbStatement);

        }catch (Exception e){
            AirLog.Log_i("eror detected in addColumnWithTableName, could not add new column: " + columnName, -12);
        }
    }




    /*
     * check if table exists in database
     */
    public static boolean isTableExists(SQLiteDatabase database, String tableName) {
        // Returns false for a null name or a null or closed database; otherwise counts
        // sqlite_master rows of type table with that name, both bound as arguments, and any count
        // above zero means the table exists.
        boolean isExist = false;
        if (tableName == null || database == null || !database.isOpen()) {
            return false;
        }
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", tableName });
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            isExist = count > 0;
        }
        return isExist;
    }
}
