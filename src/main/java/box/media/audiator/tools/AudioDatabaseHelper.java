/*
 * Stores the audio track queue in one SQLite table, one row per AudioTrack. The two database
 * handles are static, so every instance shares them, and each data method opens them lazily
 * through openDatabases while they are null. Rows with state above zero are pending and come back
 * in ascending order; rows at zero or below are finished and come back in descending order.
 * queryMaxOrder supplies the highest order so far. The data methods catch and log their own
 * exceptions and return 0, -1 or null where a result is expected.
 */
package box.media.audiator.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import box.media.audiator.model.AudioTrack;

public final class AudioDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "audiator.db";
    /**
     * onCreate runs only when the database file does not exist yet. Raising this number calls
     * onUpgrade, which leaves the schema as it is.
     */
    private static final int DATABASE_VERSION = 1;
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS  audiator(_id INTEGER PRIMARY KEY AUTOINCREMENT,pathOld TEXT,pathNew TEXT,artist TEXT,composer TEXT,album TEXT,albumId INTEGER,duration TEXT,boost TEXT,opt TEXT,state INTEGER,conf_vol INTEGER,conf_ext INTEGER,conf_opt INTEGER, ordre INTEGER)";

    public static SQLiteDatabase writableDb=null,readableDb=null;

    /**
     * Failures are only logged and leave the handles null. The caller's next use of a null handle
     * then throws inside its own try, which ends in that caller's default result.
     */
    public void openDatabases()
    {
        try
        {

            Log.e("SQLIT INI","0");
            writableDb = this.getWritableDatabase();

            readableDb = this.getReadableDatabase();
        } catch (Exception e)
        {
            Log.e("SQLITE", "Not Exist");
        }
    }

    public AudioDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

   @Override
   public void onCreate(SQLiteDatabase db)
    {
        Log.e("SQL",createTableSql);
        db.execSQL(createTableSql);
    }

    /**
     * Updates the row whose _id is track.dbId and returns the number of rows changed: 1 on a
     * match, and 0 when no row matches or anything throws. pathOld is not rewritten.
     */
    public int updateTrack(AudioTrack track) {
        int updCount = 0;
        try {
            if (writableDb == null)
            {
                openDatabases();
            }
            ContentValues values = new ContentValues();
            values.put("state", track.state);
            values.put("duration", track.duration);
            values.put("artist", track.artist);
            values.put("composer", track.composer);
            values.put("album", track.album);
            values.put("albumId", track.albumId);
            values.put("pathNew", track.pathNew);
            values.put("boost",track.boost);
            values.put("opt", track.gain);
            values.put("ordre", track.order);
            values.put("conf_vol",track.settings.volumeIndex);
            values.put("conf_ext",track.settings.flagCode);
            values.put("conf_opt",track.settings.optionIndex);

                updCount= writableDb.update("audiator", values, "_id =" + track.dbId, null);


        } catch (Exception e) {
            Log.e("DATABASER", "DATABASER 83");
        }

        return updCount;
    }

    public void deleteTrack(AudioTrack track)
    {
        try
        {
            if (writableDb == null)
            {
                openDatabases();
            }


                writableDb.delete("audiator", "_id =" + track.dbId, null);
        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
        }
    }

    /**
     * Returns the new row id as given by SQLiteDatabase.insert, which is -1 when SQLite rejects
     * the row, or 0 when an exception is caught. boost, gain and duration are stored as their
     * string forms.
     */
    public long insertTrack(AudioTrack track)
    {

        long inserted = 0;
        try
        {


            if (writableDb == null)
            {
                openDatabases();
            }




            ContentValues values = new ContentValues();
            values.put("artist", track.artist);
            values.put("composer", track.composer);
            values.put("pathOld", track.pathOld);
            values.put("pathNew",track.pathNew );
            values.put("album",track.album);
            values.put("albumId", track.albumId);
            values.put("state",track.state);
            values.put("ordre", track.order);
            values.put("conf_vol",track.settings.volumeIndex);
            values.put("conf_ext",track.settings.flagCode);
            values.put("conf_opt",track.settings.optionIndex);
            values.put("boost",String.valueOf(track.boost));
            values.put("opt", String.valueOf(track.gain));
            values.put("duration", String.valueOf(track.duration));
           inserted = writableDb.insert("audiator",  "NULL", values);

            return inserted;
        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
        }

        return inserted;
    }

    /**
     * Returns the highest "ordre" stored, pending and finished rows alike, or -1 when there is
     * none or the query cannot run. A new track's order follows it, so stored orders stay distinct.
     */
    public int queryMaxOrder()
    {
        try
        {
            if (readableDb == null)
            {
                openDatabases();
            }
            // For example, rows with ordre 0, 2 and 5 give 5, and an empty table gives -1 through
            // IFNULL. longForQuery reads the first column of the first row.
            return (int) DatabaseUtils.longForQuery(readableDb, "SELECT IFNULL(MAX(ordre), -1) FROM audiator", null);
        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
        }
        return -1;
    }

    /**
     * Returns the pending rows, those with state above zero, in ascending ordre, with the cursor
     * moved to the first row. It returns null if the query throws, including when the database
     * could not be opened. The caller owns the cursor and has to close it.
     */
    public Cursor queryUndone() throws SQLException
    {
        Cursor mCursor=null;

        try
        {
            if (readableDb == null)
            {
                openDatabases();
            }
        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
            return mCursor;
        }

        try
        {
            mCursor = readableDb.rawQuery("SELECT * from audiator  WHERE state > 0 ORDER BY ordre ASC", null);

            Log.e("NEW CURSOR DATABASE SIZE UnDone",">> " + String.valueOf(mCursor.getCount()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (mCursor == null)
        {
            return mCursor;
        }


        try
        {
            mCursor.moveToFirst();  //Move cursor to first position.


        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
        }
        return mCursor;
    }

    /**
     * Returns the finished rows, those with state zero or below, in descending ordre so the
     * highest order comes first. Null and positioning follow queryUndone, and the caller closes
     * the cursor.
     */
    public Cursor queryDone() throws SQLException
    {
        Cursor mCursor =null;

        try
        {
            if (readableDb == null)
            {
                openDatabases();
            }
        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
            return mCursor;
        }
        try
        {
            mCursor = readableDb.rawQuery("SELECT * from audiator WHERE state <= 0 ORDER BY ordre DESC", null);

            Log.e("NEW CURSOR DATABASE SIZE Done", ">> " + String.valueOf(mCursor.getCount()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (mCursor == null)
        {
            return mCursor;
        }


        try
        {
            mCursor.moveToFirst();  //Move cursor to first position.

        }
        catch (Exception e)
        {
            Log.e("DATABASER", "DATABASER 83");
        }

        return mCursor;

    }
}
