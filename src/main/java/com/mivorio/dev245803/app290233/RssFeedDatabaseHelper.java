/*
 * Creates the SQLite database `rssfeed.db` (version 2) with one table for channels and one for
 * entries. The constructor opens the database for writing at once, so `onCreate` or `onUpgrade`
 * runs during construction. Each channel with more than 200 entries is then trimmed to its newest
 * 100, with each trimmed entry's file deleted too. An upgrade from 1 to 2 adds a column; any other
 * version change drops both tables, empties the external cache folder and rebuilds the schema.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

final class RssFeedDatabaseHelper extends SQLiteOpenHelper
{

    RssFeedDatabaseHelper(Context context)
    {
        super(context, "rssfeed.db", null, 2);
        // Runs on the constructing thread and does disk and database work before the helper is
        // returned.
        trimOldEntries();
    }

    private static void clearCache()
    {
        // The folder is `Android/data/<package>/cache` under external storage; only its direct
        // entries are deleted, and `File.delete` does not remove non-empty subfolders.
        File file = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory()).append("/Android/data/com.mivorio.dev245803.app290233/cache").toString());
        if(file.isDirectory())
        {
            String names[] = file.list();
            for(int i = 0; i < names.length; i++)
            {
                File file1 = new File(file, names[i]);
                file1.delete();
            }
        }

    }

    // channels holding more than 200 entries are cut down to their newest 100
    private void trimOldEntries()
    {
        // Opening the writable database here is what triggers any pending create or upgrade.
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        Cursor cursor = sqlitedatabase.rawQuery("SELECT * FROM rssfeed_channel", null);
        Cursor cursor1 = null;
        if(cursor != null && cursor.moveToFirst())
        {
            cursor1 = null;
            do
            {
                // Column 0 of `SELECT *` is `_id`, since the schema in `onCreate` lists it first.
                long channelId = cursor.getLong(0);
                // Only channels with more than 200 entries are trimmed; a channel with exactly 200
                // keeps all of them.
                if(DatabaseUtils.longForQuery(sqlitedatabase, (new StringBuilder()).append("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=").append(channelId).toString(), null) > 200L)
                {
                    // The entry cursor is reused for each channel, so the previous one is closed
                    // before the next query.
                    if(cursor1 != null)
                        cursor1.close();
                    // `LIMIT -1 OFFSET 100` in SQLite means every row after the first 100. For
                    // example, a channel with 250 entries selects its 150 oldest. pubdate is
                    // compared as `TEXT`.
                    cursor1 = sqlitedatabase.rawQuery((new StringBuilder()).append("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=").append(channelId).append(" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)").toString(), null);
                    if(cursor1.moveToFirst())
                        do
                        {
                            // `getColumnIndex` returns -1 when there is no `_data` column, and
                            // then no file is deleted; this happens before the rows are removed,
                            // while their paths can still be read.
                            int i = cursor1.getColumnIndex("_data");
                            if(i != -1)
                            {
                                String s = cursor1.getString(i);
                                File file = new File(s);
                                if(file.exists())
                                    file.delete();
                            }
                        } while(cursor1.moveToNext());
                    // Uses the same subquery as the `SELECT` above, so the rows deleted are the
                    // ones whose files were just removed.
                    sqlitedatabase.execSQL((new StringBuilder()).append("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=").append(channelId).append(" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)").toString());
                }
            } while(cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();
        if(cursor1 != null)
            cursor1.close();
    }

    public final void onCreate(SQLiteDatabase sqlitedatabase)
    {
        // Channel title and link are each `UNIQUE`; entries point to their channel only through
        // the `channel_id` value, with no declared foreign key.
        sqlitedatabase.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
        sqlitedatabase.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,has_date boolean,media_link TEXT,_data TEXT);");
    }

    public final void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        assert newVersion == 2;
        if(oldVersion == 1 && newVersion == 2)
            try
            {
                // An `SQLException` here, for example when the column already exists, is ignored
                // so the upgrade still completes.
                sqlitedatabase.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
            }
            catch(SQLException sqlexception) { }
        else
        {
            // Every upgrade path other than 1 to 2 drops all channels and entries and clears
            // cached files before `onCreate` rebuilds the tables.
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
            clearCache();
            onCreate(sqlitedatabase);
        }
    }
}
