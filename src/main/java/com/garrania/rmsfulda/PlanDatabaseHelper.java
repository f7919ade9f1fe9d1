/*
 * Creates the substitution plan schema: a tag table of days keyed by the given id, with an ISO
 * date and optional stand text, and a vertretung table of entries that reference a day. Each entry
 * keeps the raw lesson text plus two integers used for sorting. Any version change drops both
 * tables and recreates them empty.
 */
package com.garrania.rmsfulda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class PlanDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "vertretungsplan";
    public static final String tag_table = "tag";
    public static final String vertretung_table = "vertretung";
    public static final String tid = "tagid";
    public static final String stand_ = "stand";
    public static final String datum = "datum";
    public static final String raum = "raum"; public static final String lehrer = "lehrer";
    public static final String stunde = "stunde";
    public static final String stunde1 = "stunde1";
    public static final String stunde2 = "stunde2";
    public static final String fach = "fach";
    public static final String vertretungstext = "vertretungstext";

    /**
     * Raising this triggers onUpgrade on the next open, which deletes all stored plan data.
     */
    private static final int DATABASE_VERSION = 1;

    PlanDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String create_tag = "CREATE TABLE " + tag_table + " (" +
                tid + " INTEGER PRIMARY KEY," +
                datum + " DATE NOT NULL," +
                stand_ + " TEXT)";

        // vertretung has no key of its own, so identical entries can be stored more than once;
        // stunde1 and stunde2 are NOT NULL, so every insert must fill them.
        String create_subst = "CREATE TABLE " + vertretung_table + " (" +
                tid + " INTEGER NOT NULL REFERENCES " + tag_table + "(" + tid + ")," +
                stunde + " TEXT NOT NULL," +
                stunde1 + " INTEGER NOT NULL," +
                stunde2 + " INTEGER NOT NULL," +
                fach + " TEXT," +
                lehrer + " TEXT," +
                raum + " TEXT," +
                vertretungstext + " TEXT)";


        db.execSQL(create_tag);
        db.execSQL(create_subst);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("VertretungenDatabase",
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Entries are dropped before the days they reference, in the same order clearAll deletes
        // them.
        db.execSQL("DROP TABLE IF EXISTS " + vertretung_table);
        db.execSQL("DROP TABLE IF EXISTS " + tag_table);
        onCreate(db);
    }
}
