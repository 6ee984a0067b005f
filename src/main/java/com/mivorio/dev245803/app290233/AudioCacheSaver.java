/*
 * IntentService that turns a parcelled AudioCacheMap into JSON with toJson and writes it into the
 * app's private files. It broadcasts the outcome with FILENAME echoed back, so the sender can
 * match the reply.
 */
package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app file named by FILENAME (through a temporary file, so a
 * failed save leaves the old file) and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev245803.app290233.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", fileName);
        try {
            // A missing extra becomes an IOException, so it takes the same ERROR path as a failed
            // write.
            if (cache == null)
                throw new IOException("No cache to save");
            File file = getFileStreamPath(fileName);
            // New content goes to name.tmp first; the real file is touched only by the rename.
            File tmpFile = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                // Closed before the rename, so the whole JSON is written out before the file takes
                // the real name.
                out.close();
            }
            // When the rename fails, the temp file is removed and any earlier file is kept.
            if (!tmpFile.renameTo(file)) {
                tmpFile.delete();
                throw new IOException("Could not write " + file);
            }
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.ERROR");
        } catch (IllegalArgumentException e) {
            // a file name with a path separator
            e.printStackTrace();
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.ERROR");
        }
        // Sent on every path, success or not.
        sendBroadcast(result);
    }
}
