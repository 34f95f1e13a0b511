/*
 * Keeps one shared SQLite handle, built by DatabaseHelper, and maps rows to model objects for
 * wireless networks, access-point devices, the devices connected to them, a key/value table, login
 * records and log entries. Every data method takes the handle from openDatabase, runs its
 * statements and hands it back with closeDatabase. A counter of open calls decides when the real
 * connection is opened and closed, so overlapping callers share one connection. initializeInstance
 * must run with a Context before the first openDatabase, because that is where the helper is
 * created. Connected-device timestamps are stored as text in the "yyyy-MM-dd HH:mm:ss" pattern and
 * parsed back with the same pattern.
 */
package com.mivino.applibrary.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.mivino.applibrary.DeviceApi.Model.LoginManager;
import com.mivino.applibrary.MainActivity;
import com.mivino.applibrary.Model.ApConnectedDevice;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.Model.SysLog;
import com.mivino.applibrary.Model.WirelessNetwork;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that owns the helper and the currently open handle; callers reach it only through
 * getInstance.
 */
public class DataBase {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataBase sharedInstance = null;
    /**
     * Every data method assigns this from openDatabase, so it holds the handle most recently
     * returned while the open count is above zero.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Static and set once, so calls to initializeInstance after the first keep the helper built
     * from the first Context.
     */
    public static boolean dataBaseIsInitial = false;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the connection is open only
     * while this is above zero.
     */
    private AtomicInteger openCounter = new AtomicInteger();

    /**
     * Private so the only instance is the one getInstance creates.
     */
    private DataBase() {
    }

    /**
     * Must precede any openDatabase call; without a helper, getWritableDatabase cannot run and
     * openDatabase returns whatever the field already held, null on a fresh instance.
     */
    public void initializeInstance(Context context) {
        if (!dataBaseIsInitial) {
            dbHelper = new DatabaseHelper(context);
            dataBaseIsInitial = true;
        }
    }

    /**
     * Lazily builds the single instance; the helper is not created here, only in
     * initializeInstance.
     */
    public static DataBase getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new DataBase();
        }

        return sharedInstance;
    }


    /**
     * Only the call that moves the count from zero to one opens the connection; later calls reuse
     * it. For example, two overlapping callers take the count from 0 to 1, which opens, and then
     * to 2, which reuses the open handle. If opening throws, the trace is printed, the count stays
     * raised and the old field value is returned.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCounter.incrementAndGet() == 1) {
            // Opening new database
            try {
                database = dbHelper.getWritableDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Each call must match one earlier openDatabase. The connection closes only when the count
     * falls from one to zero: with two holders, the first close takes 2 to 1 and leaves it open,
     * and the second takes 1 to 0 and closes it.
     */
    public synchronized void closeDatabase() {
        if (openCounter.decrementAndGet() == 0) {
            // Closing database
            try {
                database.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Empties the four device, network and key tables with separate deletes and no transaction;
     * the login and log tables keep their rows.
     */
    public void initDB() {
        database = openDatabase();
        database.delete("apConnectedDevice", null, null);
        database.delete("keys", null ,null);
        database.delete("apDevice", null, null);
        database.delete("network", null, null);
        closeDatabase();
    }

    /**
     * Inserts one network row and returns its new row id, which is also written into
     * network.networkId; SQLiteDatabase.insert gives -1 when the row cannot be stored.
     */
    public long saveNetwork(WirelessNetwork network) {
        database = openDatabase();

        ContentValues insertValues = new ContentValues();
        // The MAC is upper-cased before storing, so mac must be non-null here or toUpperCase
        // throws.
        insertValues.put("mac", network.mac.toUpperCase());
        insertValues.put("ssid", network.ssid);

        // Locks on the shared handle so the methods here that synchronize on it do not issue
        // statements on it at once.
        synchronized (database) {
            network.networkId = database.insert("network", null, insertValues);
        }

        closeDatabase();

        return network.networkId;
    }

    /**
     * Looks up a network by SSID and builds the result only from the first matching row; returns
     * null when no row matches.
     */
    public WirelessNetwork getNetwork(String ssid) {
        WirelessNetwork returnValue = null;
        database = openDatabase();
        synchronized (database) {
            String query = "select id, ssid, mac from network where ssid=?;";
            Cursor dbCursor = database.rawQuery(query, new String[] { ssid });
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    // The constructor values are placeholders; id and mac come from the row, ssid
                    // from the argument, and the remaining fields keep what the constructor set.
                    returnValue = new WirelessNetwork(0, "", "", 0);
                    returnValue.networkId = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                    returnValue.mac = dbCursor.getString(dbCursor.getColumnIndex("mac"));
                    returnValue.ssid = ssid;
                }
                dbCursor.close();
            }
        }
        closeDatabase();
        return returnValue;
    }

    /**
     * Rewrites only the mac of every row whose ssid matches; it inserts nothing, so an unknown
     * SSID changes zero rows.
     */
    public void updateNetwork(WirelessNetwork network) {
        database = openDatabase();

        ContentValues updateValue = new ContentValues();
        updateValue.put("mac", network.mac);

        synchronized (database) {
            database.update("network", updateValue, "ssid = ?", new String[] { network.ssid });
        }

        closeDatabase();
    }

    /**
     * Returns the id of the first apDevice row matching all three values, or null when none
     * matches; networkId must be non-null because it is unboxed for the query argument.
     */
    public Integer getApDeviceId(Integer networkId, String ip, String mac2) {
        Integer returnValue = null;
        database = openDatabase();
        synchronized (database) {
            String query = "select id from apDevice where networkId=? and ip=? and mac2=?;";
            Cursor dbCursor = database.rawQuery(query,
                    new String[] { Integer.toString(networkId), ip, mac2 });
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    returnValue = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                }
                dbCursor.close();
            }
        }
        closeDatabase();
        return returnValue;
    }

    /**
     * Inserts a device row and returns the new row id, also stored in aDevice.apId, or -1 if the
     * insert fails.
     */
    public long saveApDevice(ApDevice aDevice){
        database = openDatabase();
        ContentValues insertValues = new ContentValues();
        insertValues.put("networkId", aDevice.networkId);
        insertValues.put("name", aDevice.name);
        insertValues.put("mac1", aDevice.mac1);
        insertValues.put("mac2", aDevice.mac2);
        insertValues.put("mac2g", aDevice.mac2G);
        insertValues.put("ip", aDevice.ip);
        insertValues.put("sn", aDevice.sn);
        insertValues.put("mn", aDevice.mn);
        insertValues.put("pUrl", aDevice.pUrl);
        insertValues.put("source", aDevice.source);
        insertValues.put("label", aDevice.label);
        insertValues.put("x", aDevice.x);
        insertValues.put("y", aDevice.y);
        // isCCAEnabled is written as 0 whatever the object holds.
        insertValues.put("isCCAEnabled", 0);
        insertValues.put("deviceModelType", aDevice.deviceModelType);
        insertValues.put("deviceModelNumber", aDevice.deviceModelNumber);
        insertValues.put("uptime", aDevice.uptime);
        insertValues.put("meshId", aDevice.meshId);
        insertValues.put("isSentToGasso", aDevice.isSentToGasso);
        insertValues.put("version", aDevice.version);
        // Unboxing a null Boolean in the ternary below would throw, so null is replaced by false,
        // and the change stays on the passed object as well.
        if (aDevice.isConfigDefault == null) {
            aDevice.isConfigDefault = false;
        }
        insertValues.put("isConfigDefault", aDevice.isConfigDefault ? 1 : 0);

        synchronized (database) {
            aDevice.apId = database.insert("apDevice", null, insertValues);
        }

        closeDatabase();

        return aDevice.apId;
    }

    /**
     * Overwrites every stored column, networkId included, of the row whose id equals aDevice.apId;
     * zero rows change when no such id exists. isConfigDefault must be non-null here because it is
     * unboxed without a check.
     */
    public void updateApDevice(ApDevice aDevice){
        database = openDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("name", aDevice.name);
        updateValues.put("mac1", aDevice.mac1);
        updateValues.put("mac2", aDevice.mac2);
        updateValues.put("mac2g", aDevice.mac2G);
        updateValues.put("ip", aDevice.ip);
        updateValues.put("sn", aDevice.sn);
        updateValues.put("mn", aDevice.mn);
        updateValues.put("pUrl", aDevice.pUrl);
        updateValues.put("source", aDevice.source);
        updateValues.put("label", aDevice.label);
        updateValues.put("x", aDevice.x);
        updateValues.put("y", aDevice.y);
        updateValues.put("isCCAEnabled", 0);
        updateValues.put("deviceModelType", aDevice.deviceModelType);
        updateValues.put("deviceModelNumber", aDevice.deviceModelNumber);
        updateValues.put("uptime", aDevice.uptime);
        updateValues.put("networkId", aDevice.networkId);
        updateValues.put("meshId", aDevice.meshId);
        updateValues.put("isConfigDefault", aDevice.isConfigDefault ? 1 : 0);
        updateValues.put("isSentToGasso", aDevice.isSentToGasso);
        updateValues.put("version", aDevice.version);
        synchronized (database) {
            // The long id is narrowed to int before it becomes the text argument of the where
            // clause.
            database.update("apDevice", updateValues, "id = ?",new String[] { Integer.toString((int)aDevice.apId) });
        }

        closeDatabase();
    }

    /**
     * Returns every device of one network, newest id first, as fresh objects; returns an empty
     * list when none match.
     */
    public ArrayList<ApDevice> getApDevices(Integer networkId) {
        ArrayList<ApDevice> returnValue = new ArrayList<>(8);
        database = openDatabase();
        synchronized (database) {
            String query = "select id, networkId, name, mac1, mac2, mac2g, ip, sn, mn, pUrl, source, label, x, y, isCCAEnabled," +
                    " deviceModelType, deviceModelNumber, uptime , meshId, isConfigDefault, isSentToGasso, version from apDevice where networkId=? order by id desc";
            Cursor dbCursor = database.rawQuery(query, new String[] { Integer.toString(networkId) });
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    do {
                        ApDevice newDevice = new ApDevice();
                        newDevice.apId = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                        newDevice.networkId = networkId;
                        newDevice.name = dbCursor.getString(dbCursor.getColumnIndex("name"));
                        newDevice.mac1 = dbCursor.getString(dbCursor.getColumnIndex("mac1"));
                        newDevice.mac2 = dbCursor.getString(dbCursor.getColumnIndex("mac2"));
                        newDevice.mac2G = dbCursor.getString(dbCursor.getColumnIndex("mac2g"));
                        newDevice.ip = dbCursor.getString(dbCursor.getColumnIndex("ip"));
                        newDevice.sn = dbCursor.getString(dbCursor.getColumnIndex("sn"));
                        newDevice.mn = dbCursor.getString(dbCursor.getColumnIndex("mn"));
                        newDevice.pUrl = dbCursor.getString(dbCursor.getColumnIndex("pUrl"));
                        newDevice.source = dbCursor.getInt(dbCursor.getColumnIndex("source"));
                        newDevice.label = dbCursor.getString(dbCursor.getColumnIndex("label"));
                        newDevice.x = dbCursor.getInt(dbCursor.getColumnIndex("x"));
                        newDevice.y = dbCursor.getInt(dbCursor.getColumnIndex("y"));
                        newDevice.deviceModelNumber = dbCursor.getString(dbCursor.getColumnIndex("deviceModelNumber"));
                        newDevice.deviceModelType = dbCursor.getString(dbCursor.getColumnIndex("deviceModelType"));
                        newDevice.uptime = dbCursor.getDouble(dbCursor.getColumnIndex("uptime"));
                        newDevice.meshId = dbCursor.getString(dbCursor.getColumnIndex("meshId"));
                        // Only a stored 1 reads as true; 0 or any other number reads as false.
                        newDevice.isConfigDefault = dbCursor.getInt (dbCursor.getColumnIndex("isConfigDefault")) == 1;
                        newDevice.isSentToGasso = dbCursor.getInt (dbCursor.getColumnIndex("isSentToGasso"));
                        newDevice.version = dbCursor.getString(dbCursor.getColumnIndex("version"));

                        // gateway and connected are not table columns, so every device loaded here
                        // starts with both at 0.
                        newDevice.gateway = 0;
                        newDevice.connected = 0;
                        // The icon path is not stored; it is recomputed for each row after all its
                        // fields are filled in.
                        newDevice.deviceIcon=newDevice.calculateDevicePath();

                        returnValue.add(newDevice);
                    } while(dbCursor.moveToNext());
                }
                dbCursor.close();
            }
        }
        closeDatabase();
        return returnValue;
    }

    /**
     * Returns the first device in the network whose mac2 matches, or null when none does. Unlike
     * getApDevices, it leaves gateway and connected as the ApDevice constructor set them.
     */
    public ApDevice getApDevice(Integer networkId, String mac2) {
        ApDevice returnValue = null;
        database = openDatabase();
        synchronized (database) {
            String query = "select id, networkId, name, mac1, mac2, mac2g, ip, sn, mn, pUrl, source, label, x, y, isCCAEnabled, deviceModelType, deviceModelNumber, uptime , meshId, isConfigDefault, isSentToGasso, version from apDevice where networkId=? and mac2=?;";
            Cursor dbCursor = database.rawQuery(query, new String[] { Integer.toString(networkId), mac2 });
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    ApDevice newDevice = new ApDevice();
                    newDevice.apId = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                    newDevice.networkId = networkId;
                    newDevice.name = dbCursor.getString(dbCursor.getColumnIndex("name"));
                    newDevice.mac1 = dbCursor.getString(dbCursor.getColumnIndex("mac1"));
                    newDevice.mac2 = dbCursor.getString(dbCursor.getColumnIndex("mac2"));
                    newDevice.mac2G = dbCursor.getString(dbCursor.getColumnIndex("mac2g"));
                    newDevice.ip = dbCursor.getString(dbCursor.getColumnIndex("ip"));
                    newDevice.sn = dbCursor.getString(dbCursor.getColumnIndex("sn"));
                    newDevice.mn = dbCursor.getString(dbCursor.getColumnIndex("mn"));
                    newDevice.pUrl = dbCursor.getString(dbCursor.getColumnIndex("pUrl"));
                    newDevice.source = dbCursor.getInt(dbCursor.getColumnIndex("source"));
                    newDevice.label = dbCursor.getString(dbCursor.getColumnIndex("label"));
                    newDevice.x = dbCursor.getInt(dbCursor.getColumnIndex("x"));
                    newDevice.y = dbCursor.getInt(dbCursor.getColumnIndex("y"));
                    newDevice.deviceModelNumber = dbCursor.getString(dbCursor.getColumnIndex("deviceModelNumber"));
                    newDevice.deviceModelType = dbCursor.getString(dbCursor.getColumnIndex("deviceModelType"));
                    newDevice.uptime = dbCursor.getDouble(dbCursor.getColumnIndex("uptime"));
                    newDevice.meshId = dbCursor.getString(dbCursor.getColumnIndex("meshId"));
                    newDevice.isConfigDefault = dbCursor.getInt (dbCursor.getColumnIndex("isConfigDefault")) == 1;
                    newDevice.isSentToGasso = dbCursor.getInt (dbCursor.getColumnIndex("isSentToGasso"));
                    newDevice.version = dbCursor.getString(dbCursor.getColumnIndex("version"));

                    newDevice.deviceIcon=newDevice.calculateDevicePath();
                    returnValue = newDevice;
                }
                dbCursor.close();
            }
        }
        closeDatabase();
        return returnValue;
    }

    /**
     * A null argument returns at once without opening the database; otherwise the single row whose
     * id equals apId is deleted.
     */
    public void deleteApDevice(ApDevice aDevice){
        if(aDevice == null){
            return;
        }

        database = openDatabase();
        synchronized (database) {
            database.delete("apDevice", "id=?", new String[] { Integer.toString((int)aDevice.apId) });
        }
        closeDatabase();
    }

    /**
     * Changes only the isSentToGasso column of the row whose id equals apId, with both values
     * written into the SQL text, and leaves every other column as stored.
     */
    public void updateIsSentToGassoField(ApDevice apDevice) {
        database = openDatabase();
        database.execSQL("UPDATE apDevice SET isSentToGasso=" + apDevice.isSentToGasso + " WHERE id=" + apDevice.apId);
        closeDatabase();
    }

    /**
     * Inserts one connected-device row and returns the new row id, also kept in device.deviceId;
     * lastSeenDate must be non-null because it is formatted before the insert.
     */
    public long saveApConnectedDevice (ApConnectedDevice device) {
        database = openDatabase();
        synchronized (database) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("apId", device.apId);
            insertValues.put("ip", device.ip);
            insertValues.put("mac", device.mac);
            insertValues.put("label", device.label);
            insertValues.put("deviceType", device.deviceType);
            insertValues.put("x", device.x);
            insertValues.put("y", device.y);
            insertValues.put("isActive", device.state);
            insertValues.put("apMac", device.apMac);
            insertValues.put("label", device.label);
            insertValues.put("isChanged", device.isChanged ? 1 : 0);
            // The getters parse with this same pattern, so a change here must be made there too or
            // stored dates will fail to parse.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            insertValues.put("lastSeenDate", dateFormat.format(device.lastSeenDate));

            DatabaseHelper.isTableExists(database,"apConnectedDevice");

            synchronized (database) {
                // insert returns a long; it is narrowed to int because deviceId holds an Integer.
                device.deviceId = (int)database.insert("apConnectedDevice", null, insertValues);
            }
        }
        closeDatabase();

        return  device.deviceId.intValue();
    }

    /**
     * Update connected device exist into the database it needs to be exists.
     * @param device be checked into database
     */
    public void updateApConnectedDevice (ApConnectedDevice device) {
        // Matches on deviceId and rewrites every column; it never inserts, so an id not in the
        // table changes nothing.
        database = openDatabase();
        synchronized (database) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("apId", device.apId);
            updateValues.put("ip", device.ip);
            updateValues.put("mac", device.mac);
            updateValues.put("label", device.label);
            updateValues.put("deviceType", device.deviceType);
            updateValues.put("x", device.x);
            updateValues.put("y", device.y);
            updateValues.put("isActive", device.state);
            updateValues.put("apMac", device.apMac);
            updateValues.put("isChanged", device.isChanged ? 1 : 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            updateValues.put("lastSeenDate", dateFormat.format(device.lastSeenDate));

            synchronized (database) {
                database.update("apConnectedDevice", updateValues, "id = ?",new String[] { String.valueOf(device.deviceId) });
            }
        }
        closeDatabase();
    }


    /**
     * Gathers the connected devices whose apId belongs to any apDevice row of the given network,
     * using a subquery instead of a join. A lastSeenDate that does not match the pattern aborts
     * the call with ParseException.
     */
    public  ArrayList<ApConnectedDevice> getApConnectedDevices(Integer networkId) throws ParseException {
        ArrayList<ApConnectedDevice> deviceList = new ArrayList<>();
        database = openDatabase();
        try {
            synchronized (database) {
                String query = "select id, apId, ip, mac, label, deviceType, x, y, isActive, apMac, isChanged, lastSeenDate from apConnectedDevice where apId in (select id from apDevice where networkId=?)";
                Cursor dbCursor = database.rawQuery(query, new String[] { Integer.toString(networkId) });
                if (dbCursor != null) {
                    try {
                        if (dbCursor.moveToFirst()) {
                            do {
                                ApConnectedDevice newDevice = new ApConnectedDevice();
                                newDevice.deviceId = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                                newDevice.apId = dbCursor.getInt(dbCursor.getColumnIndex("apId"));
                                newDevice.ip = dbCursor.getString(dbCursor.getColumnIndex("ip"));
                                newDevice.mac = dbCursor.getString(dbCursor.getColumnIndex("mac"));
                                newDevice.label = dbCursor.getString(dbCursor.getColumnIndex("label"));
                                newDevice.deviceType = dbCursor.getInt(dbCursor.getColumnIndex("deviceType"));
                                newDevice.x = dbCursor.getInt(dbCursor.getColumnIndex("x"));
                                newDevice.y = dbCursor.getInt(dbCursor.getColumnIndex("y"));
                                newDevice.apMac = dbCursor.getString(dbCursor.getColumnIndex("apMac"));
                                newDevice.state = dbCursor.getInt(dbCursor.getColumnIndex("isActive"));
                                // Any non-zero stored value reads as true, so 1 and 2 both give
                                // true.
                                newDevice.isChanged = dbCursor.getInt(dbCursor.getColumnIndex("isChanged")) == 0 ? false : true;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String d = dbCursor.getString(dbCursor.getColumnIndex("lastSeenDate"));
                                java.util.Date parsedDate = format.parse(d);
                                // The millisecond value keeps the time of day, although
                                // java.sql.Date prints only the date part.
                                newDevice.lastSeenDate = new java.sql.Date(parsedDate.getTime());

                                deviceList.add(newDevice);
                            } while (dbCursor.moveToNext());
                        }
                    } finally {
                        // A lastSeenDate that fails to parse closes the cursor and the database too.
                        dbCursor.close();
                    }
                }
            }
        } finally {
            closeDatabase();
        }
        return deviceList;
    }


    /**
     * Returns the lowest-id row with this MAC. When nothing matches, it returns a freshly
     * constructed ApConnectedDevice with constructor defaults instead of null, so callers cannot
     * test for null to detect a miss.
     */
    public ApConnectedDevice getApConnectedDeviceInfo(String mac) throws ParseException {

        ApConnectedDevice newDevice = new ApConnectedDevice();

        database = openDatabase();
        try {
            synchronized (database) {
                String query = "select id, apId, ip, mac, label, deviceType, x, y, apMac, isActive, isChanged, lastSeenDate from apConnectedDevice where mac=? order by id;";
                Cursor dbCursor = database.rawQuery(query, new String[] {mac});
                try {
                    if (dbCursor != null) {
                        if (dbCursor.moveToFirst()) {
                            newDevice.deviceId = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                            newDevice.apId = dbCursor.getInt(dbCursor.getColumnIndex("apId"));
                            newDevice.ip = dbCursor.getString(dbCursor.getColumnIndex("ip"));
                            newDevice.mac = dbCursor.getString(dbCursor.getColumnIndex("mac"));
                            newDevice.label = dbCursor.getString(dbCursor.getColumnIndex("label"));
                            newDevice.deviceType = dbCursor.getInt(dbCursor.getColumnIndex("deviceType"));
                            newDevice.x = dbCursor.getInt(dbCursor.getColumnIndex("x"));
                            newDevice.y = dbCursor.getInt(dbCursor.getColumnIndex("y"));
                            newDevice.state = dbCursor.getInt(dbCursor.getColumnIndex("isActive"));
                            newDevice.apMac = dbCursor.getString(dbCursor.getColumnIndex("apMac"));
                            newDevice.isChanged = dbCursor.getInt(dbCursor.getColumnIndex("isChanged")) == 0 ? false : true;
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String d = dbCursor.getString(dbCursor.getColumnIndex("lastSeenDate"));
                            java.util.Date parsedDate = format.parse(d);
                            newDevice.lastSeenDate = new java.sql.Date(parsedDate.getTime());
                        }
                    }
                } finally {
                    dbCursor.close();
                }
            }
        } finally {
            closeDatabase();
        }

        return newDevice;
    }



    /**
     * Deletes by deviceId alone; deviceId must be non-null, since it is unboxed for
     * Integer.toString.
     */
    public void removeApConnectedDevice (ApConnectedDevice device) {
        database = openDatabase();
        synchronized (database) {
            database.delete("apConnectedDevice", "id=?", new String[] { Integer.toString(device.deviceId)});
        }
        closeDatabase();
    }

    /**
     * Upserts a key: it first tries an update, then asks SQLite how many rows that update changed,
     * and inserts only when the answer is zero. For an existing key, changes() reports 1 and no
     * insert follows; for a new key it reports 0 and a row is added.
     */
    public void writeKey(String key, String value) {
        ContentValues updateValue = new ContentValues();
        updateValue.put("value", value);

        database  = openDatabase();

        synchronized (database) {
            // The update and the changes() query share one synchronized block, because changes()
            // reports the most recent modifying statement on the connection; another statement in
            // between would change the count.
            database.update("keys", updateValue, "key = ?", new String[] { key });

            int rowCount = 0;
            Cursor dbCursor = database.rawQuery("SELECT changes() AS affected_row_count", null);
            if (dbCursor != null && dbCursor.getCount() > 0) {

                if (dbCursor.moveToFirst()) {
                    long rowCountValue = dbCursor.getLong(dbCursor.getColumnIndex("affected_row_count"));
                    rowCount = (int) rowCountValue;
                }
            }

            dbCursor.close();

            // A count of zero means no row had this key, so a new key/value row is added.
            if (rowCount == 0) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("value", value);
                insertValues.put("key", key);
                database.insert("keys", null, insertValues);
            }

        }
        closeDatabase();

    }

    /**
     * Returns the stored value for the key, or null when the key is absent or its value is null.
     */
    public String readKey(String key) {
        String result = null;
        database = openDatabase();
        synchronized (database) {
            String query = "select value from keys where key=?;";
            Cursor dbCursor = database.rawQuery(query, new String[] { key });
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    result = dbCursor.getString(dbCursor.getColumnIndex("value"));
                }
                dbCursor.close();
            }

        }
        closeDatabase();

        return result;
    }

    /* * Gasso Login*/
    public void saveLogin (LoginManager login) {
        // Adds one login row for the current mesh id; the insert result is neither checked nor
        // returned.
        database = openDatabase();
        synchronized (database) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("meshId", login.currentlyMeshId);
            insertValues.put("userName", login.name);
            insertValues.put("password", login.password);

            try {
                database.insert("login", null, insertValues);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }

        closeDatabase();

    }
    /**
     * Changes password and userName of rows whose meshId matches; String.valueOf turns a null
     * meshId into the text "null", which matches no ordinary row.
     */
    public void updateLogin (LoginManager login) {
        database = openDatabase();

        synchronized (database) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("password", login.password);
            updateValues.put("userName", login.name);
            synchronized (database) {
                database.update("login", updateValues, "meshId = ?",new String[] { String.valueOf(login.currentlyMeshId) });
            }
        }
        closeDatabase();
    }

    /**
     * Fills and returns the shared LoginManager object rather than a new one. On a miss, only
     * currentlyMeshId is cleared to null and name and password keep their earlier values, so
     * callers should test currentlyMeshId to tell a hit from a miss.
     */
    public LoginManager getLogin (String meshId) {
        LoginManager login = LoginManager.getInstance();
        String query = "select meshId, userName, password from login where meshId=? ;";
        database = openDatabase();
        Cursor dbCursor = database.rawQuery(query, new String[] {meshId});
        if (dbCursor != null && dbCursor.moveToFirst()) {
            login.password = dbCursor.getString(dbCursor.getColumnIndex("password"));
            login.name = dbCursor.getString(dbCursor.getColumnIndex("userName"));
            login.currentlyMeshId = dbCursor.getString(dbCursor.getColumnIndex("meshId"));
        }else{
            login.currentlyMeshId = null;
        }

        dbCursor.close();
        closeDatabase();
        return login;
    }
    /* Gasso Login */

    /* * Log*/
    public void saveLogList (ArrayList<SysLog> logList) {
        // Inserts each entry in list order, one insert at a time with no transaction; an entry
        // that hits a constraint is skipped and the rest still go in, and an empty list writes
        // nothing.
        database = openDatabase();

        synchronized (database) {
            for (int i = 0; i < logList.size(); i++) {
                SysLog log = logList.get(i);
                ContentValues insertValues = new ContentValues();
                insertValues.put("date", log.ISO_8601_DATE);
                insertValues.put("ssid", log.ssid);
                insertValues.put("message", log.message);
                try {
                    database.insert("log", null, insertValues);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
            }

        }
        closeDatabase();
    }
    /**
     * Reads every log row with no ORDER BY. Each entry gets the MainActivity.wlanMacAddress value
     * current when it is read, because that value is not stored in the table.
     */
    public ArrayList<SysLog> getLogList () {
        ArrayList<SysLog> logList = new ArrayList<>();

        database = openDatabase();
        synchronized (database) {
            String countQuery = "SELECT  * FROM log";
            Cursor cursor = database.rawQuery(countQuery, new String[0]);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                    String message = cursor.getString(cursor.getColumnIndex("message"));
                    SysLog sysLog = new SysLog(ssid, message, date, MainActivity.wlanMacAddress);
                    logList.add(sysLog);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        closeDatabase();

        return logList;
    }
    /**
     * Deletes the n rows with the smallest ids. For example, with ids 5 to 10 and n = 3, rows 5, 6
     * and 7 go. With n = 0 nothing is deleted, and a negative n puts a negative LIMIT into the
     * subquery, which SQLite treats as no limit, so every row goes.
     */
    public void removeFirst_n_EntriesFromLogTable (int n) {
        String removingQuery = "delete from log where id in (select id from log order by id LIMIT " + Integer.toString(n) + ");";
        database = openDatabase();
        database.execSQL(removingQuery);

        closeDatabase();
    }
    /**
     * Removes all log rows but keeps the table.
     */
    public void emptyLogTable () {
        database = openDatabase();
        database.execSQL("delete from log");
        closeDatabase();
    }
    /* Log */

}
