/*
 * Worker that turns the stored JSON of the audio cache back into an AudioCacheMap on the
 * IntentService's worker thread and reports the outcome by broadcast, which keeps file reading off
 * the caller's thread.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache from the app's file EXTRA_FILENAME and broadcasts it to AudioCacheService:
 * LOADED (with EXTRA_FILENAME and EXTRA_AUDIO_CACHE; a file not written yet gives an empty cache)
 * or ERROR (with EXTRA_FILENAME).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache;
            try {
                // The whole file is buffered 8 KB at a time before parsing, and the stream is
                // closed in finally even when a read fails.
                InputStream in = openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Bytes are decoded as UTF-8 and must form a JSON array whose objects hold uri,
                // status, downloaded, file and index; a missing key throws JSONException and turns
                // the broadcast into ERROR.
                cache = new AudioCacheMap(new JSONArray(bytes.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException e) {
            e.printStackTrace();
            // The action is swapped on the same intent, and it carries no cache extra because the
            // cache is put only after a successful parse.
            result.setAction("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
            result.setAction("com.norsafen.tadarusalquran.AudioCacheLoader.broadcast.ERROR");
        }
        // Category and filename are set on both the LOADED and ERROR outcomes, so a receiver can
        // match the result to the file it asked for.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
