/*
 * Keeps byte arrays in one SQLite table, each under a unique string key with an expiry time in
 * epoch seconds. Writes go through set or setList, which turn a day offset into an absolute expiry
 * and overwrite any row already stored under the same key. Reads through get or isNeedRefeelCache
 * return the stored blob, or null, without looking at expiry. Expired rows disappear only when
 * cleanup runs, and invalidateCache empties the table. Each private helper opens a database from
 * this helper and closes it before returning.
 */
package com.evratia.horoscopes.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DBCache extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "horo.sqlite";
    /**
     * Raising this makes onUpgrade run, which discards every cached row.
     */
    private static final int DATABASE_VERSION = 2;
    public static final int LIFE_TIME_DAYS = 10;

    public DBCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE key is what lets replace() in insetOrReplaceList overwrite an existing entry
        // instead of failing on a duplicate.
        String query = "CREATE TABLE cache " +
                "(id INTEGER PRIMARY KEY  NOT NULL ," +
                "key  VARCHAR NOT NULL UNIQUE , " +
                "value BLOB, " +
                "expire INTEGER NOT NULL)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table rather than migrating it, so all cached data is lost.
        db.execSQL("DROP TABLE IF EXISTS cache");
        onCreate(db);
    }

    public byte[] get(String key) {
        return findByKey(key);
    }

    /**
     * expire is a number of days from now, not a timestamp; for example, 10 stores now plus 864000
     * seconds.
     */
    public void set(String key, byte[] value, int expire) {
        HashMap<String, byte[]> map = new HashMap<String, byte[]>();
        map.put(key, value);
        setList(map, expire);
    }

    /**
     * A null map does nothing, and every entry in one call gets the same expiry.
     */
    public void setList(HashMap<String, byte[]> map, int expire) {
        if (map != null) {
            insetOrReplaceList(map, getTimestamp(expire));
        }
    }

    public void cleanup() {
        removeExpired();
    }

    public void invalidateCache() {
        truncate();
    }

    /**
     * Returns true when nothing is stored under the key for three days ahead, in the form
     * yyyy-MM-dd. An entry that is present but past its expiry still counts as present.
     */
    public boolean isNeedRefeelCache() {
        Calendar calendar = Calendar.getInstance();
        final int DAYS_OFFSET = 3;

        calendar.add(Calendar.DAY_OF_YEAR, DAYS_OFFSET);
        String key = DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString();
        return findByKey(key) == null;

    }

    private static int getTimestamp(int daysOffset) {
        // Current epoch seconds plus daysOffset times 86400; for example, an offset of 1 adds
        // 86400.
        return (int) (System.currentTimeMillis() / 1000) + daysOffset * 24 * 60 * 60;
    }

    private byte[] findByKey(String key) {
        SQLiteDatabase db = getReadableDatabase();
        byte[] result = null;
        // The key is unique, so at most one row matches. The result is null when no row matches or
        // when the stored blob is null.
        Cursor data = db.query("cache", new String[]{"value"}, "key=?", new String[]{key}, null, null, null, null);
        if (data != null) {
            if (data.moveToFirst()) {
                result = data.getBlob(0);
            }
            data.close();
        }
        db.close();
        return result;
    }

    private void insetOrReplaceList(HashMap<String, byte[]> map, int expire) {
        SQLiteDatabase db = getWritableDatabase();
        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            ContentValues values = new ContentValues();

            values.put("key", entry.getKey());
            values.put("value", entry.getValue());
            values.put("expire", expire);

            // On a key conflict, replace deletes the old row and inserts a new one, so the row
            // also gets a new id.
            db.replace("cache", null, values);
        }
        db.close();
    }

    private void removeExpired() {
        SQLiteDatabase db = getWritableDatabase();
        // Strictly less than now, so a row whose expiry equals the current second is kept.
        db.delete("cache", "expire < ?", new String[]{"" + getTimestamp(0)});
        db.close();
    }

    private void truncate() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("cache", null, null);
        db.close();
    }
}
