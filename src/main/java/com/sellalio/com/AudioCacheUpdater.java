/*
 * Marks one URI as downloaded in a named cache file while a different map may be in use. Unless
 * that file was merged away, it takes the registered map, else reads the file, else starts an
 * empty map. It then sets the path, the downloaded flag and the status, and writes the whole map
 * back. It runs in the foreground under its own notification and answers with one local broadcast
 * that carries the request's extras.
 */
package com.sellalio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sellalio.com.CacheItem.CacheItemState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file that is not the one in use: KEY becomes downloaded at PATH
 * in the cache file AUDIO_CACHE_FILENAME. Replies SAVED, CANCELLED (the file was merged away) or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    // its own id, so that it never removes the download notification
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without coming to the foreground or replying.
        if (intent == null || !"com.sellalio.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // started with startForegroundService, so it must come to the foreground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        String filename = intent.getStringExtra("com.sellalio.com.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sellalio.com.extra.KEY");
        String action;
        // A file marked as not found was merged away and deleted, so recording the download would
        // bring it back.
        if (AudioCacheService.isMarkedNotFound(this, filename)) {
            action = "com.sellalio.com.AudioCacheUpdater.broadcast.CANCELLED";
        }
        else {
            // the registered map, else the one in the file, else a new one
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            try {
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    if (getFileStreamPath(filename).exists()) {
                        try (InputStream in = openFileInput(filename)) {
                            cache.read(in);
                        }
                    }
                }
                // setPath deletes the file of a different earlier path for this key and reports it
                // to the map's delete listener; a map made here has none.
                cache.setPath(key, intent.getStringExtra("com.sellalio.com.extra.PATH"));
                cache.setDownloaded(key, true);
                // The status comes last, so a status listener on a registered map sees DOWNLOADED
                // only after the path and the downloaded flag are set.
                cache.setStatus(key, CacheItemState.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cache.write(out);
                }
                action = "com.sellalio.com.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.sellalio.com.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent, action));
    }
}
