/*
 * Creates and opens the SQLite file statistics.db at schema version 1. The first time the file is
 * opened, onCreate builds the stats table, with one row per recorded game, and an index on (_id,
 * playmode) for the queries that filter by play mode.
 */
package com.zaltezo.chess.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatsDbHelper extends SQLiteOpenHelper
{
    public StatsDbHelper(Context context)
    {
        super(context, "statistics.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // timestart takes the insert time when no value is given, and SQLite stores BOOLEAN as the
        // integer 0 or 1.
        sqLiteDatabase.execSQL(
                "CREATE TABLE stats(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "timestart DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "timeplay INTEGER, " +
                        "playmode SMALLINT, " +
                        "level SMALLINT, " +
                        "boardmecolor BOOLEAN, " +
                        "winorlose SMALLINT" +
                        ")"
        );
        sqLiteDatabase.execSQL(
                "CREATE INDEX stats_indexing ON stats (_id,playmode);"
        );
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
    }
}
