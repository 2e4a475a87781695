/*
 * Saves one registered cache map to its private file in the background as a foreground service. It
 * looks up the map by FILENAME, writes it with AudioCacheMap.write, removes its notification, and
 * replies with one local broadcast that carries the request's extras.
 */
package com.sellalio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and replies
 * SAVED, CANCELLED (no map registered) or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    // its own id, so that it never removes the download notification
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // started with startForegroundService, so it must come to the foreground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
        // null means nothing is registered under that name when this runs, as when the
        // registration is cleared after the request was sent; no file is written then.
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String action;
        if (cache == null) {
            action = "com.sellalio.com.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                action = "com.sellalio.com.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.sellalio.com.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // true also removes this service's notification before the reply goes out.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent, action));
    }
}
