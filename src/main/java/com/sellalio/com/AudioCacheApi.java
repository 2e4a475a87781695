/*
 * Declares what a client bound to AudioCacheService may call: queue downloads, delete cached
 * files, read and change single entries by filename, and register one StatusListener that receives
 * each status change with the new CacheItemState.
 */
package com.sellalio.com;

import android.app.PendingIntent;

import com.sellalio.com.CacheItem.CacheItemState;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItemState status);
    }

    // returns false if the download could not be queued
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String uri);

    boolean deleteCache(String filename);

    CacheItem getCacheItem(String filename);

    boolean isTracked(String filename);

    boolean isCached(String filename);

    /**
     * Gives an empty string for an entry that has no path yet, as the bound-client test checks.
     */
    String getCachePath(String filename);

    void setStatus(String filename, CacheItemState itemStatus);

    void setPinned(String filename, boolean pinned);

    void setProgress2(String filename, int pct);

    /**
     * The listener hears of every status change of the map in use, after the STATUS_CHANGE
     * broadcast. null removes it.
     */
    void setStatusListener(StatusListener listener);
}
