/*
 * Mutable record of one cached URI with public fields and no locking of its own; AudioCacheMap
 * owns the instances and hands out copies.
 */
package com.sellalio.com;

/**
 * One entry of an AudioCacheMap: where the file of a URI is cached, its status, whether it is
 * downloaded (or pinned) and its progress in percent.
 */
public class CacheItem {

    /**
     * Cache files store these by name, so renaming a constant breaks reading saved files.
     */
    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public CacheItemState status = CacheItemState.READY;
    public boolean downloaded;
    public int progress;

    /**
     * A new item with no path, status READY, not downloaded and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
