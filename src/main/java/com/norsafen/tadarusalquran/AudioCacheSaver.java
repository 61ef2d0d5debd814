/*
 * Runs on the IntentService worker thread. It turns the parcelled AudioCacheMap into JSON, writes
 * that as a private app file and then broadcasts the outcome with the file name, so the listener
 * can tell which save has finished.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache handed over in EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME,
 * then broadcasts SAVED or ERROR (with EXTRA_FILENAME) to AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The action starts as SAVED and either catch switches it to ERROR, so a write or JSON
        // failure still sends one broadcast.
        String action = "com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE without MODE_APPEND replaces any earlier file of that name, so every
            // save writes the whole cache afresh.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
            } finally {
                // The close sits in finally so the file is released even when toJson or write
                // throws; a failing close ends in the IOException branch.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.ERROR";
        } catch (JSONException e) {
            e.printStackTrace();
            action = "com.norsafen.tadarusalquran.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // The DEFAULT category is added so that receivers whose intent filters list it still
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
