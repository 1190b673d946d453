package com.zaltezo.chess.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the "stats" table. insertStat, getStats and isEmpty catch SQLiteException and only log it:
 * insert does nothing, getStats returns an empty or partial list, and isEmpty returns true.
 * deleteByPlayMode logs it and throws it on, so the caller can report the failure.
 */
public class StatsRepository
{
    private StatsDbHelper dbHelper;
    
    public StatsRepository(Context context)
    {
        dbHelper = new StatsDbHelper(context);
    }
    
    /**
     * add row into statistic table.
     *
     * @param date (string datetime)
     * @param timePlay (long - time played)
     * @param playMode (int 0 = level, 1 = friends)
     * @param level (int)
     * @param boardMeColor (boolean if false = white)
     * @param winOrLose (int 1 = win, otherwise lose)
     */
    public void insertStat(String date, long timePlay, int playMode, int level, boolean boardMeColor, int winOrLose)
    {
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            ContentValues values = new ContentValues();
            // getStats sorts on this text column, so the string must sort in time order (for
            // example "2023-01-05 10:00:00"). A null date is written as NULL, because the column
            // default applies only when the column is left out.
            values.put("timestart", date);
            values.put("timeplay", timePlay);
            values.put("playmode", playMode);
            values.put("level", level);
            // A boolean is stored as 1 or 0. The fragments read it back and treat 0 as white and
            // anything else as black.
            values.put("boardmecolor", boardMeColor);
            values.put("winorlose", winOrLose);
            
            db.insert("stats", null, values);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * delete recorded data row from statistic table by play mode (0 = level, 1 = friend)
     *
     * @param  playMode (int 0 = level, 1 = friends)
     */
    public void deleteByPlayMode(int playMode)
    {
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // playMode is an int, so the concatenated SQL can only hold a number literal.
            db.execSQL("DELETE FROM stats WHERE playmode="+playMode);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Get 50 or less recorded data rows from statistic DB by play mode (0 = level, 1 = friend)
     *
     * @param  playMode (int 0 = level, 1 = friends)
     *
     * @return statistics (ArrayList HashMap String,String)
     */
    public ArrayList<HashMap<String, String>> getStats(int playMode)
    {
        ArrayList<HashMap<String, String>> statistics = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // This returns the newest 50 rows, ordered by timestart text. Every column is read
            // back as a string, whatever its declared type.
            cursor = db.rawQuery("SELECT * FROM stats WHERE playmode="+playMode+" ORDER BY timestart DESC LIMIT 50", null);
            // With no matching rows, this returns an empty list and never null.
            if (cursor.moveToFirst())
            {
                do
                {
                    HashMap<String, String> stat = new HashMap<>();
                    stat.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                    stat.put("timestart",cursor.getString(cursor.getColumnIndex("timestart")));
                    stat.put("timeplay",cursor.getString(cursor.getColumnIndex("timeplay")));
                    stat.put("playmode",cursor.getString(cursor.getColumnIndex("playmode")));
                    stat.put("level",cursor.getString(cursor.getColumnIndex("level")));
                    stat.put("boardmecolor",cursor.getString(cursor.getColumnIndex("boardmecolor")));
                    stat.put("winorlose",cursor.getString(cursor.getColumnIndex("winorlose")));
                    statistics.add(stat);
    
                } while(cursor.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        
        return statistics;
    }
    
    /**
     * check if statistic table has no data rows for the play mode
     *
     * @param  playMode (int 0 = level, 1 = friends)
     *
     * @return empty (boolean)
     */
    public boolean isEmpty(int playMode)
    {
        // This starts as true, so a failed query reports the mode as empty.
        boolean empty = true;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM stats WHERE playmode="+playMode, null);
            if(cursor!= null && cursor.moveToFirst())
            {
                // COUNT(*) always yields exactly one row, even when no rows match.
                empty = (cursor.getInt(0) == 0);
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return empty;
    }
    
    /**
     * close the database that this repository opened
     */
    public void close()
    {
        dbHelper.close();
    }
}
