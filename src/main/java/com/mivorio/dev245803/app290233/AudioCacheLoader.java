/*
 * IntentService that loads the cache off the main thread, one request at a time, through readText
 * and AudioCacheMap.fromJson, and reports the outcome by broadcast. Every reply echoes FILENAME,
 * so a receiver can match it to its request.
 */
package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache from the app file named by FILENAME and answers with LOADED (carrying
 * the map as AUDIO_CACHE) or ERROR. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
        Intent result = new Intent();
        // A broadcast matches only filters that list all of its categories, so receivers must
        // declare the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache;
            // Resolves the name inside the app's private files folder.
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                cache = AudioCacheMap.fromJson(readText(file));
            } else {
                cache = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.mivorio.dev245803.app290233.extra.AUDIO_CACHE", cache);
        } catch (IOException e) {
            // Every failure leads to the same ERROR action with no detail; the stack trace goes
            // only to the log.
            e.printStackTrace();
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.ERROR");
        } catch (IllegalArgumentException e) {
            // an unknown item state, or a file name with a path separator
            e.printStackTrace();
            result.setAction("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.ERROR");
        }
        // Sent on every path, so a requester always hears back exactly once.
        sendBroadcast(result);
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is gathered in 8 KB chunks and decoded once at the end, so a UTF-8
            // character split across two chunks still decodes correctly.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Closed even when a read fails; the IOException still reaches onHandleIntent.
            in.close();
        }
    }
}
