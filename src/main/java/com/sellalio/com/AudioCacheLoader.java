/*
 * Loads a saved cache file in the background. It checks that the private file exists, reads it
 * with AudioCacheMap.read into a fresh map, and registers that map with AudioCacheService only
 * after a complete read. Every outcome ends in exactly one local broadcast that copies the
 * request's extras, so the receiver learns which file and which options it answered.
 */
package com.sellalio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name, and
 * replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among
 * them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
        String action;
        // A file that vanishes after this check makes openFileInput throw, which ends as ERROR
        // rather than FILE_NOT_FOUND.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            action = "com.sellalio.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            AudioCacheMap cache = new AudioCacheMap(null);
            try (InputStream in = openFileInput(filename)) {
                // If read throws partway, registerCache is skipped, so a half-read map is never
                // registered.
                cache.read(in);
                AudioCacheService.registerCache(filename, cache);
                action = "com.sellalio.com.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.sellalio.com.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent, action));
    }
}
