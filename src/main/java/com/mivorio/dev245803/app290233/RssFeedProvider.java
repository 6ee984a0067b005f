/*
 * A content provider over two SQLite tables: URIs are matched to a table, entries/# narrows the
 * selection to one row id, and every write notifies the URI of the whole table. Inserting an entry
 * first looks up its channel and link and updates a found row in place; a new row gets a thumbnail
 * path in its _data column, which delete removes from disk and openFile opens. The database is
 * opened lazily on the first query, insert, update or delete.
 */
package com.mivorio.dev245803.app290233;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the feed database: channels, entries, entries/# (with the entry's thumbnail file through
 * openFile) and entrieslist. An entry inserted again for its channel and link updates the
 * stored row.
 */
public final class RssFeedProvider extends ContentProvider {
    private static final String AUTHORITY = "com.mivorio.dev245803.app290233.provider.RSSFeed";
    private static final int CHANNELS = 1;
    private static final int ENTRIES = 2;
    private static final int ENTRY_ID = 3;
    private static final int ENTRIES_LIST = 4;
    /**
     * A URI that matches none of the patterns yields NO_MATCH, which table() turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "channels", CHANNELS);
        matcher.addURI(AUTHORITY, "entries", ENTRIES);
        matcher.addURI(AUTHORITY, "entries/#", ENTRY_ID);
        matcher.addURI(AUTHORITY, "entrieslist", ENTRIES_LIST);
    }

    /**
     * Null until the first database call; getDatabase creates it once and reuses it after that.
     */
    private RssFeedDatabaseHelper helper;

    @Override
    public final boolean onCreate() {
        // The database is not touched here, so creating the provider costs nothing until a call
        // needs the tables.
        return true;
    }

    /**
     * Created on first use: the helper opens and trims the database in its constructor.
     */
    private synchronized SQLiteDatabase getDatabase() {
        // The method is synchronized, so two threads arriving at once can't create two helpers.
        if (helper == null) {
            helper = new RssFeedDatabaseHelper(getContext());
        }
        return helper.getWritableDatabase();
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CHANNELS:
                return "rssfeed_channel";
            case ENTRIES:
            case ENTRY_ID:
            case ENTRIES_LIST:
                return "rssfeed_entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The selection, narrowed to the row's id for entries/#.
     */
    private static String where(Uri uri, String selection) {
        if (matcher.match(uri) != ENTRY_ID) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        // For entries/7 with selection "read=0" the result is "_id=7 AND (read=0)"; the
        // parentheses keep an OR inside the caller's selection from escaping the id test.
        return selection == null || selection.length() == 0 ? id : id + " AND (" + selection + ")";
    }

    /**
     * Observers of a table are told of changes to any of its rows.
     */
    private static Uri notificationUri(Uri uri) {
        // entries, entries/# and entrieslist all notify the same entries URI, so a cursor over the
        // list hears of a change made through a single row's URI.
        return matcher.match(uri) == CHANNELS ? ChannelColumns.CONTENT_URI : EntryColumns.ENTRIES_URI;
    }

    @Override
    public final String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.rssfeed.channel";
            case ENTRY_ID:
                return "vnd.android.cursor.item/vnd.rssfeed.entry";
            default:
                // Called only for its exception, so an unknown URI still fails here instead of
                // being reported as an entry list.
                table(uri);
                return "vnd.android.cursor.dir/vnd.rssfeed.entry";
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // The cursor re-queries when notifyChange is sent for this table's URI by insert, update
        // or delete.
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri(uri));
        return cursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        int match = matcher.match(uri);
        // Only the two collection URIs accept inserts; entries/# and entrieslist are rejected as
        // well.
        if (match != CHANNELS && match != ENTRIES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // -1 means no existing row was found, so a new one must be inserted below.
        long id = -1L;
        if (match == ENTRIES) {
            // An entry is identified by its channel and link, so refetching a feed updates stored
            // rows instead of duplicating them.
            Cursor cursor = db.query("rssfeed_entry", new String[] {"_id"}, "channel_id=? AND link=?",
                    new String[] {String.valueOf(values.getAsLong("channel_id")), String.valueOf(values.getAsString("link"))}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                // An updated row keeps its _id and any _data path it already had unless the new
                // values carry one.
                db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(id)});
            }
            cursor.close();
        }
        if (id == -1L) {
            // insertOrThrow throws on failure, so id is never -1 after this line.
            id = db.insertOrThrow(table(uri), null, values);
            if (match == ENTRIES) {
                // Each entry's thumbnail file is named after its id, in the cache folder the
                // database helper empties.
                File dir = getContext().getExternalCacheDir();
                // Without external storage the internal cache folder is used instead.
                if (dir == null) {
                    dir = getContext().getCacheDir();
                }
                dir.mkdirs();
                ContentValues data = new ContentValues();
                // For a new entry with id 42 this stores "<cache folder>/42.jpg", a path that
                // exists once the image is written there.
                data.put("_data", new File(dir, id + ".jpg").getAbsolutePath());
                db.update("rssfeed_entry", data, "_id=?", new String[] {String.valueOf(id)});
            }
        }
        getContext().getContentResolver().notifyChange(notificationUri(uri), null);
        // The URI of the inserted or updated row, for example entries becomes entries/42; an
        // updated entry returns its existing id.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Works on whole tables or, through where(), on the single row of entries/#.
        int count = getDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(notificationUri(uri), null);
        return count;
    }

    /**
     * Deleted entries take their thumbnail files with them.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();
        // The file paths are read before the rows are deleted, since they are gone afterwards;
        // deleting channels removes no files.
        if (!table(uri).equals("rssfeed_channel")) {
            Cursor cursor = db.query("rssfeed_entry", new String[] {"_data"}, where(uri, selection), selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                // Rows whose _data is null have no file to delete.
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
            cursor.close();
        }
        int count = db.delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(notificationUri(uri), null);
        return count;
    }

    /**
     * Opens the thumbnail file of entries/# named by its _data column.
     */
    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only a single entry has a file; openFileHelper queries this URI for its _data column and
        // opens that path in the given mode.
        if (matcher.match(uri) != ENTRY_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return openFileHelper(uri, mode);
    }
}
