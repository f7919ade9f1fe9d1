/*
 * Defines the calendar database schema: a calendar table keyed by the id given at insert, and an
 * event table whose rows point to a calendar through cid. The column-name constants are the ones
 * the query code builds its SQL from, so renaming one here changes every statement that uses it.
 * Any version change drops both tables and recreates them empty.
 */
package com.garrania.rmsfulda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class CalendarDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "calendar";
    public static final String event_table = "event";
    public static final String calendar_table = "calendar";
    public static final String eid = "eid";
    public static final String cid = "cid";
    public static final String summary = "summary";
    public static final String description = "description";
    public static final String start = "start";
    public static final String end = "end";
    public static final String allday = "allday";
    public static final String calname = "calname";
    public static final String url = "url";
    public static final String datestring = "datestring";
    public static final String enabled = "enabled";
    public static final String location = "location";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes all
     * stored calendars and events.
     */
    private static final int DATABASE_VERSION = 5;

    CalendarDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // enabled defaults to TRUE so that inserts which omit the flag start as enabled.
        String create_calendar = "CREATE TABLE " + calendar_table + " (" +
                cid + " INTEGER PRIMARY KEY," +
                calname + " TEXT NOT NULL," +
                url + " TEXT NOT NULL," +
                enabled + " BOOLEAN NOT NULL DEFAULT TRUE)";

        // The event's cid has the same name as the calendar key, which lets NATURAL JOIN match the
        // two tables on it.
        String create_event = "CREATE TABLE " + event_table + " (" +
                eid + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                summary + " TEXT NOT NULL," +
                description + " TEXT," +
                start + " DATETIME NOT NULL," +
                end + " DATETIME NOT NULL," +
                allday + " BOOLEAN NOT NULL DEFAULT TRUE," +
                datestring + " TEXT NOT NULL," +
                location + " TEXT NOT NULL," +
                cid + " INTEGER NOT NULL REFERENCES " + calendar_table + "(" + cid + "))";
        // The calendar table is created before event, whose cid refers to it.
        db.execSQL(create_calendar);
        db.execSQL(create_event);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("TermineDatabase",
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Tables are dropped regardless of the old and new versions, so every upgrade loses all
        // data.
        db.execSQL("DROP TABLE IF EXISTS " + calendar_table);
        db.execSQL("DROP TABLE IF EXISTS " + event_table);
        onCreate(db);
    }
}
