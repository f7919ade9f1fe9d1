/*
 * Stores a substitution plan in SQLite: one row per day in the tag table, and each day's
 * substitution entries in the vertretung table, linked by the day id. open() must be called first,
 * because it sets the shared database field. Days are inserted with a German-format date converted
 * to ISO, entries are inserted against a day id, and getSubstitutions reads them back sorted by
 * lesson.
 */
package com.garrania.rmsfulda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PlanDatabase {
    /**
     * Parses day texts made of day, month and year separated by dots, followed by the German
     * weekday name.
     */
    public static SimpleDateFormat germanDateFormat = new SimpleDateFormat("d.M.y EEEE", Locale.GERMANY);
    /**
     * ISO dates are stored in datum, where ordering them as text matches date order.
     */
    public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
    private final Context context;
    public PlanDatabaseHelper helper;
    public SQLiteDatabase database;

    public PlanDatabase (Context c)
    {
        this.context = c;
    }

    public PlanDatabase open() {
        helper = new PlanDatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Returns the stored ISO date for the day, or null when no day has that id.
     */
    public String getDateOfTag(int tagid)
    {
        String query = "SELECT * FROM "+PlanDatabaseHelper.tag_table+" WHERE "+PlanDatabaseHelper.tid+" = "+tagid;
        Cursor cursor = database.rawQuery(query,null);
        if (cursor != null && cursor.moveToFirst())
        {
            String date = cursor.getString(cursor.getColumnIndex(PlanDatabaseHelper.datum));
            cursor.close();
            return date;
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return null;
    }

    /**
     * Throws ParseException, inserting nothing, when the date text does not fit the German
     * pattern; a day id already stored is rejected by the primary key, and insert's -1 result is
     * ignored.
     */
    public void insertTag(int tagid, String date, String stand) throws ParseException
    {
        ContentValues tagContentValues = new ContentValues();
        tagContentValues.put(PlanDatabaseHelper.tid,tagid);
        tagContentValues.put(PlanDatabaseHelper.datum,isoDateFormat.format(germanDateFormat.parse(date)));
        tagContentValues.put(PlanDatabaseHelper.stand_,stand);
        database.insert(PlanDatabaseHelper.tag_table,null,tagContentValues);
    }

    public void insertSubstitution(PlanEntry entry,int tagid)
    {
        ContentValues tmpValues = new ContentValues();
        tmpValues.put(PlanDatabaseHelper.tid,tagid);
        String stmp = entry.getStunde();

        if (stmp != null)
        {
            tmpValues.put(PlanDatabaseHelper.stunde,stmp);
            // a range like "3 - 4", "3-4" or "3 / 4" spans two lessons
            if (stmp.matches("[0-9]+ *[-/] *[0-9]+"))
            {
                // Splits on either separator; for example, "3 - 4" yields "3 " and " 4", which are
                // trimmed to 3 and 4.
                String[] lessons = stmp.split("[/-]");
                tmpValues.put(PlanDatabaseHelper.stunde1,Integer.valueOf(lessons[0].trim()));
                tmpValues.put(PlanDatabaseHelper.stunde2,Integer.valueOf(lessons[1].trim()));
            }
            else
            {
                // a cell without a lesson number ("-" for an empty one) sorts first
                int tmpStunde = stmp.trim().matches("[0-9]+") ? Integer.valueOf(stmp.trim()) : 0;
                // A single lesson stores the same number in both columns; for example, "5" gives 5
                // and 5, so sorting by stunde1 then stunde2 places it before a range 5-6.
                tmpValues.put(PlanDatabaseHelper.stunde1,tmpStunde);
                tmpValues.put(PlanDatabaseHelper.stunde2,tmpStunde);
            }
        }
        tmpValues.put(PlanDatabaseHelper.fach,entry.getFach());
        tmpValues.put(PlanDatabaseHelper.lehrer,entry.getLehrer());
        tmpValues.put(PlanDatabaseHelper.raum,entry.getRaum());
        tmpValues.put(PlanDatabaseHelper.vertretungstext, entry.getVertretungstext());
        database.insert(PlanDatabaseHelper.vertretung_table,null,tmpValues);
    }

    /**
     * Rows are ordered by first lesson, last lesson, subject and teacher, and the NATURAL JOIN on
     * tagid adds each row's date and stand. The cursor is moved to its first row and left open for
     * the caller.
     */
    public Cursor getSubstitutions(int tagid)
    {
        String query = "SELECT * FROM vertretung NATURAL JOIN tag WHERE "+PlanDatabaseHelper.tid+" = "+tagid+" ORDER BY "+PlanDatabaseHelper.stunde1+", "+PlanDatabaseHelper.stunde2+", "+PlanDatabaseHelper.fach+", "+PlanDatabaseHelper.lehrer;
        Cursor c = database.rawQuery(query,null);
        if (c != null)
        {
            c.moveToFirst();
        }
        return c;
    }

    public void close() {
        if (helper != null)
        {
            helper.close();
        }
    }

    /**
     * Entries are deleted before the days they reference.
     */
    public void clearAll()
    {
        database.delete(PlanDatabaseHelper.vertretung_table,null,null);
        database.delete(PlanDatabaseHelper.tag_table,null,null);
    }

    /**
     * Returns one non-null stand value found among the days, or null when none is set; if days
     * carry different values, the query has no ORDER BY, so which one comes first is not fixed.
     */
    public String getStand()
    {
        String query = "SELECT DISTINCT "+PlanDatabaseHelper.stand_+" FROM "+PlanDatabaseHelper.tag_table+" WHERE "+PlanDatabaseHelper.stand_+" NOT NULL";
        Cursor cursor = this.database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst())
        {
            if (cursor.getCount() != 0)
            {
                String tmp = cursor.getString(cursor.getColumnIndex(PlanDatabaseHelper.stand_));
                cursor.close();
                return tmp;
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return null;
    }
}
