/*
 * Command-line demo that runs AudioCacheService inside a Robolectric test. It starts a DOWNLOAD
 * for each URI and then a SAVE_CACHE, prints every broadcast the host recorded, and prints the
 * path of the cache file.
 */
package com.sellalio.com;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/**
 * Starts AudioCacheService under Robolectric, its Android host: a DOWNLOAD intent for each URI
 * of -Duris=a,b, then SAVE_CACHE for -Dcache=name. Prints each AudioCache broadcast with its
 * extras and the path of the saved cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner set up the Android environment;
        // failures print their traces and make the exit code 1.
        Result result = JUnitCore.runClasses(AudioCacheServiceExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Host host = new Host();
        for (String uri : System.getProperty("uris", "").split(",")) {
            // An empty or missing uris property splits into one blank item, which is skipped.
            if (!uri.trim().isEmpty()) {
                host.start(new Intent("com.sellalio.com.AudioCache.action.DOWNLOAD")
                        .putExtra("com.sellalio.com.extra.FROM_URI", uri.trim()));
            }
        }
        // The name songs is used when no cache property is given.
        String cache = System.getProperty("cache", "songs");
        host.start(new Intent("com.sellalio.com.AudioCache.action.SAVE_CACHE")
                .putExtra("com.sellalio.com.extra.FILENAME", cache));
        for (Intent broadcast : host.broadcasts) {
            Map<String, Object> extras = new TreeMap<>();
            for (String key : broadcast.getExtras().keySet()) {
                // Keys are cut after the last dot, so com.sellalio.com.extra.FROM_URI prints as
                // FROM_URI, and the TreeMap sorts them.
                extras.put(key.substring(key.lastIndexOf('.') + 1), broadcast.getExtras().get(key));
            }
            System.out.println(broadcast.getAction() + " " + extras);
        }
        System.out.println("cache file: " + host.app.getFileStreamPath(cache).getAbsolutePath());
        host.close();
    }
}
