/*
 * Holds the entries of one cache file, keyed by URI in insertion order, and saves and restores
 * them in a binary format. Writers create an entry on first use through entry(), while readers get
 * copies or defaults, so no caller holds a live CacheItem. Replacing a path deletes the old file
 * outside the lock and reports it to deleteListener, and a status change goes to statusListener;
 * both fields are volatile so they can be set from any thread.
 */
package com.sellalio.com;

import android.net.Uri;
import android.os.Environment;

import com.sellalio.com.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entries of one cache file, keyed by URI. Every access holds the map's lock, so a worker
 * thread and the main thread can use it at once; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String filename, String filePath, boolean deleted);
    }

    /**
     * Shared stand-in for "no cache". A service replaces it with a map of its own before writing.
     */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(null);

    /**
     * Each listener is read once into a local before it is called, so clearing it from another
     * thread between the null check and the call cannot cause a NullPointerException.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * A LinkedHashMap keeps insertion order, so write stores entries in the order they were first
     * tracked and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of uri, created when it is missing. The caller holds the lock.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies every field, so a caller that changes the public fields of the returned item leaves
     * the map untouched.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.path = item.path;
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.progress = item.progress;
        return copy;
    }

    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Tracked and downloaded. Pinning is stored as the downloaded flag too.
     */
    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public final synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown URI.
     */
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /**
     * A path that replaces a different one deletes the old file, if it exists.
     */
    public final void setPath(String uri, String path) {
        String oldPath;
        synchronized (this) {
            // entry() tracks the URI even when it was unknown, so setting a path also adds the
            // entry.
            CacheItem item = entry(uri);
            oldPath = item.path;
            item.path = path;
        }
        // Deleting after the lock is released keeps file I/O and the listener call from blocking
        // other threads that use this map.
        deleteReplaced(uri, oldPath, path);
    }

    /**
     * statusListener is called when the stored status changes, and for a new entry.
     */
    public final void setStatus(String uri, CacheItemState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            // changed is computed before entry() adds the item, so a first setStatus(uri, READY)
            // still reports a change although READY is the default.
            changed = item == null || item.status != status;
            entry(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public final synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public final synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * The folder on external storage that downloads go to, such as /sdcard/cache.
     */
    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() that no entry and no existing file uses, named "a" and a number,
     * with the extension of the URI's last path segment: "a1.mp3".
     */
    public final synchronized String generatePath(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        String extension = "";
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        // These are the paths of all entries, including the empty path of entries without one; the
        // loop skips these and any file already on disk.
        Set<String> usedPaths = new HashSet<>();
        for (CacheItem item : items.values()) {
            usedPaths.add(item.path);
        }
        // Numbers count up from 1 until a name is free: with a1.mp3 tracked and a2.mp3 on disk,
        // the result is a3.mp3. The loop has no upper bound.
        for (int number = 1; ; number++) {
            File file = new File(getDirectory(), "a" + number + extension);
            if (!usedPaths.contains(file.getAbsolutePath()) && !file.exists()) {
                return file.getAbsolutePath();
            }
        }
    }

    /**
     * other's entries win for status and progress, and for path and downloaded when their path
     * is not empty. A replaced path deletes the old file, as in setPath.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // A null map or this same map leaves the entries unchanged.
        if (other == null || other == this) {
            return;
        }
        // The other map's entries are copied under its own lock, which is released before this
        // map's lock is taken, so the two locks are never held at once.
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = entry(entry.getKey());
                item.status = from.status;
                item.progress = from.progress;
                // Example: this map has u at a1.mp3, downloaded; other has u as QUEUED with
                // progress 30 and no path. The result is QUEUED and 30, still at a1.mp3 and
                // downloaded. URIs missing from other keep all their fields.
                if (from.path.length() > 0) {
                    replaced.add(new String[] {entry.getKey(), item.path, from.path});
                    item.path = from.path;
                    item.downloaded = from.downloaded;
                }
            }
        }
        for (String[] paths : replaced) {
            deleteReplaced(paths[0], paths[1], paths[2]);
        }
    }

    private void deleteReplaced(String uri, String oldPath, String newPath) {
        // Nothing is deleted for an entry that had no path or keeps the same one, and no report is
        // made when the old file is already gone.
        if (oldPath.length() > 0 && !oldPath.equals(newPath)) {
            File file = new File(oldPath);
            if (file.exists()) {
                // The listener receives false when File.delete fails, for example on a non-empty
                // directory.
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, oldPath, deleted);
                }
            }
        }
    }

    /**
     * Writes every entry; read gives them back. AudioCacheSaver, AudioCacheLoader and
     * AudioCacheUpdater use this pair for the cache files.
     */
    public final synchronized void write(OutputStream out) throws IOException {
        // Layout: an int count, then for each entry the URI, the path and the status name as
        // modified UTF-8, the downloaded flag and the progress int. writeUTF throws
        // UTFDataFormatException for a string longer than 65535 encoded bytes.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            // The status is stored by enum name, so renaming a CacheItemState constant makes older
            // files fail in read.
            data.writeUTF(item.status.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries that write wrote. A file that is cut short or not such a file throws
     * IOException.
     */
    public final synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // read does not clear the map: a URI already present is overwritten in place, and entries
        // read before a failure stay in the map.
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = entry(data.readUTF());
            item.path = data.readUTF();
            try {
                item.status = CacheItemState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown status", e);
            }
            item.downloaded = data.readBoolean();
            item.progress = data.readInt();
        }
    }
}
