/*
 * Wraps the SQLite calendar database, which stores calendars and their events and answers queries
 * for upcoming events. open() must be called first, because it creates the helper and the database
 * handle that every other method uses through the shared database field. Calendars must be
 * inserted before events: insertEvent looks up the event's calendar id by name, and it does
 * nothing while the calendar table is empty. The query methods return cursors joined with the
 * calendar table and already moved to the first row, and they leave closing the cursor to the
 * caller.
 */
package com.garrania.rmsfulda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CalendarDatabase {
    private final Context context;
    /**
     * Both this and database stay null until open() runs.
     */
    public CalendarDatabaseHelper helper;
    public SQLiteDatabase database;

    public CalendarDatabase (Context c)
    {
        this.context = c;
    }

    /**
     * Wraps the keyword in % wildcards so it matches anywhere in the summary; for example, "bio"
     * becomes "%bio%". Only events whose end is not yet past are returned, ordered by start, and
     * eid is exposed under the name _id, which Android cursor adapters require.
     */
    public Cursor searchEvents(String keyword)
    {
        String searchQuery = "SELECT eid as _id, * FROM event NATURAL JOIN calendar WHERE end >= datetime('now') AND summary LIKE ? ORDER BY start";
        Cursor c = this.database.rawQuery(searchQuery, new String[]{"%" + keyword + "%"});
        if (c != null)
        {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * getWritableDatabase creates the file, or upgrades it through the helper, the first time it
     * is opened; returning this lets calls chain.
     */
    public CalendarDatabase open() {
        helper = new CalendarDatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Does nothing while no calendars are stored; otherwise the event's category must equal the
     * calname of a stored calendar, because that row supplies the cid.
     */
    public void insertEvent(KalenderEvent event)
    {
        if (!isCalendarTableEmpty())
        {
            String cidQuery = "SELECT * FROM calendar WHERE calname=?";
            Cursor cursor = database.rawQuery(cidQuery, new String[]{String.valueOf(event.getCategory())});
            cursor.moveToFirst();

            int cidTmp = cursor.getInt(cursor.getColumnIndex(CalendarDatabaseHelper.cid));
            cursor.close();

            ContentValues netContentValues = new ContentValues();
            netContentValues.put(CalendarDatabaseHelper.summary, event.getTitle());
            netContentValues.put(CalendarDatabaseHelper.description, event.getDescription());
            netContentValues.put(CalendarDatabaseHelper.start, event.getStartText());
            netContentValues.put(CalendarDatabaseHelper.end, event.getEndText());
            netContentValues.put(CalendarDatabaseHelper.allday, event.isAllDay());
            netContentValues.put(CalendarDatabaseHelper.datestring, event.getDisplayText());
            netContentValues.put(CalendarDatabaseHelper.location, event.getLocation());
            // The cid links the event to its calendar, and the NATURAL JOIN in the queries pairs
            // rows on cid, the only column name both tables share.
            netContentValues.put(CalendarDatabaseHelper.cid, cidTmp);

            // eid is left out so that the AUTOINCREMENT primary key assigns it.
            database.insert(CalendarDatabaseHelper.event_table, null, netContentValues);
        }
    }

    /**
     * Stores each calendar under its given id as primary key and does not write enabled, so new
     * rows take the column default; a row whose id already exists is not added, since insert
     * signals the conflict with -1, which is ignored here.
     */
    public void insertCalendars(CalendarInfo[] calendars)
    {
        Log.d("DB","Inserting Calendars");
        ContentValues calContentValues = null;
        for (CalendarInfo calendar : calendars)
        {
            calContentValues = new ContentValues();
            calContentValues.put(CalendarDatabaseHelper.cid,calendar.getId());
            calContentValues.put(CalendarDatabaseHelper.calname,calendar.getCalname());
            calContentValues.put(CalendarDatabaseHelper.url,calendar.getUrl());
            database.insert(CalendarDatabaseHelper.calendar_table,null,calContentValues);
        }
    }

    /**
     * Closing the helper also closes the database it opened; nothing happens if open() was never
     * called.
     */
    public void close() {
        if (helper != null)
        {
            helper.close();
        }
    }

    /**
     * Finds each calendar by name rather than by its id, then writes its flag to the cid found; it
     * does nothing while the calendar table is empty.
     */
    public void setCalendarsEnabled(CalendarInfo[] calendars)
    {
        if (!isCalendarTableEmpty()) {
            for (CalendarInfo calendar : calendars) {
                String query = "SELECT * FROM calendar WHERE calname = ?";
                Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(calendar.getCalname())});
                cursor.moveToFirst();
                int cid = cursor.getInt(cursor.getColumnIndex(CalendarDatabaseHelper.cid));
                cursor.close();

                // Both values built into the statement are ints, the flag as 1 or 0 and the
                // looked-up cid, so the SQL text holds only numbers.
                this.database.execSQL("UPDATE " + CalendarDatabaseHelper.calendar_table + " SET " + CalendarDatabaseHelper.enabled + " = " + (calendar.isEnabled()?1:0) + " WHERE " + CalendarDatabaseHelper.cid + " = " + cid);
            }
        }
    }

    /**
     * Fetches every calendar row just to count it; the result is true when the count is zero.
     */
    public boolean isCalendarTableEmpty()
    {
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+CalendarDatabaseHelper.calendar_table,null);
        boolean retVal = (cursor.getCount() == 0);
        cursor.close();
        return retVal;
    }

    public boolean isEventTableEmpty()
    {
        Cursor cursor = this.database.rawQuery("SELECT * FROM "+CalendarDatabaseHelper.event_table,null);
        boolean retVal = (cursor.getCount() == 0);
        cursor.close();
        return retVal;
    }

    /**
     * Events are deleted before the calendars they reference. The result is true only if both
     * tables had rows; for example, calendars with no events give false even though everything was
     * cleared.
     */
    public boolean deleteAll()
    {
        int eventsDeleted = database.delete("event",null,null);
        int calendarsDeleted = database.delete("calendar",null,null);
        return (eventsDeleted > 0 && calendarsDeleted > 0);
    }

    /**
     * Same shape as searchEvents but filters on the calendar's enabled flag. datetime('now') is
     * UTC text in "YYYY-MM-DD HH:MM:SS" form, so stored end values must compare correctly against
     * it as text.
     */
    public Cursor getEnabledEvents()
    {
        String eventQuery = "SELECT eid as _id, * FROM event NATURAL JOIN calendar WHERE end >= datetime('now') AND enabled = 1 ORDER BY start";
        Cursor c = this.database.rawQuery(eventQuery, null);
        if (c != null)
        {
            c.moveToFirst();
        }
        return c;
    }
}
