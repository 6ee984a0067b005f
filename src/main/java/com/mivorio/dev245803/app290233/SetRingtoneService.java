/*
 * An IntentService that handles each request on its worker thread: onHandleIntent reads the
 * extras, setRingtone picks the target folder from the type, opens the source as a stream and
 * copies it into shared storage with a media store row, then makes that row the default sound.
 * From API 29 the copy is written through a pending media store row; below it the file is written
 * to the public folder and then registered. A row or file set before under the same name is
 * removed first, and any failure ends in the ERROR broadcast.
 */
package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies the AUDIO_ITEM (an
 * asset under AUDIO_FOLDER, the cached download of a web file, or a local file) to the shared
 * Ringtones / Notifications / Alarms folder, registered in the media store (through which it is
 * written from API 29), and makes it the default for RINGTONE_TYPE. Answers with RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays false for a missing item, an unknown type, an empty insert or a thrown IOException
        // or SecurityException, all of which broadcast ERROR.
        boolean set = false;
        try {
            set = item != null && setRingtone(item, folder, type);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            // no right to change system settings
            e.printStackTrace();
        }
        Intent result = new Intent(set ? "com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev245803.app290233.SetRingtoneService.ERROR");
        // Receivers registered with a category filter only see the broadcast because of this
        // category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** Returns false for an unknown type or when the media store takes no new row */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only the three RingtoneManager types map to a shared folder; any other type returns
        // false before a stream is opened.
        if (type == RingtoneManager.TYPE_RINGTONE)
            directory = Environment.DIRECTORY_RINGTONES;
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            return false;

        String uri = item.getUri();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            in = new FileInputStream(new AudioCacheMap().createFilePath(uri));
        } else {
            in = new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
        }
        // The finally closes the source on every exit, including the early returns when insert
        // gives no row.
        try {
            String name = new File(Uri.parse(uri).getPath()).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            // An empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle().length() > 0 ? item.getTitle() : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
            // Exactly one of the three flags is true, the one for the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri newUri;
            if (Build.VERSION.SDK_INT >= 29) {
                // shared storage is written through the media store; a copy set before is replaced
                String relativePath = directory + "/";
                // Removing rows with the same display name and relative path lets a repeated
                // request replace the earlier copy instead of adding another.
                deleteRows(resolver, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { name, relativePath });
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // A pending row is hidden from other apps until IS_PENDING is reset after the
                // copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                newUri = resolver.insert(collection, values);
                if (newUri == null)
                    return false;
                try {
                    // openOutputStream may return null; copy turns that into an IOException so the
                    // row is removed below.
                    copy(in, resolver.openOutputStream(newUri));
                } catch (IOException e) {
                    // The half-written row is deleted before the error is passed on, so no empty
                    // entry is left behind.
                    resolver.delete(newUri, null, null);
                    throw e;
                }
                values.clear();
                // Publishing the row only after the copy completes means no one reads a partly
                // written file.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(newUri, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // The file is written before its size is read and before the old rows for this
                // path are removed.
                copy(in, new FileOutputStream(file));
                deleteRows(resolver, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                newUri = resolver.insert(collection, values);
                if (newUri == null)
                    return false;
            }
            // Setting the default may throw SecurityException without the right to change system
            // settings; onHandleIntent catches it and broadcasts ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            return true;
        } finally {
            in.close();
        }
    }

    /** Deletes the audio rows that match the selection */
    private static void deleteRows(ContentResolver resolver, String selection, String[] args) {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null cursor means nothing can be listed, so nothing is deleted.
        Cursor cursor = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID }, selection, args, null);
        if (cursor == null)
            return;
        try {
            // Each match is deleted through its own id URI.
            while (cursor.moveToNext())
                resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
        } finally {
            cursor.close();
        }
    }

    /** Copies in to out and closes out */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A null stream comes from openOutputStream failing, and turning it into IOException sends
        // the caller into its cleanup.
        if (out == null)
            throw new IOException("No output stream");
        try {
            // Copies in chunks of up to 8192 bytes until read returns -1.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            // Only out is closed here; the caller keeps ownership of in and closes it.
            out.close();
        }
    }
}
