/*
 * Wraps one SQLite table of beacons, created on first use in beacons.db. open must come before any
 * other call, and close after the last one. addBeacon inserts a row under the caller's id,
 * updateBeacon rewrites every column of the row with that id, and disableAllBeacons sets enabled
 * to 0 on every row in one statement. Both writers build their columns through the shared values
 * helper.
 */
package com.syrivia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, kept in SQLite under their id.
 */
public class DBBeaconsAdapter {

    private static final String TABLE = "beacons";
    private final SQLiteOpenHelper helper;
    /**
     * Null until open runs, so any query or write before it throws.
     */
    private SQLiteDatabase db;

    public DBBeaconsAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // An INTEGER PRIMARY KEY is the row id itself, so the caller's beacon id becomes
                // the key and a second insert of the same id fails.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
                        + "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public DBBeaconsAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // SQLite has no boolean type, so false is stored as 0 and true as 1.
        values.put("enabled", false);
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Returns all columns of all rows, ordered by _id ascending; the caller closes the cursor.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                          String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // Returns the new row id, or -1 when the insert fails, as it does on a duplicate id.
        return db.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // Returns the number of rows changed: 0 when no row has this id, and in that case nothing
        // is inserted.
        return db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                                        String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
