/*
 * Keeps a map of cached audio items for the currently selected cache file, starts downloads
 * through a separate downloader service, and saves and loads the map through saver and loader
 * services, reporting each outcome as a local broadcast. Clients reach it by binding (the binder
 * wraps the service itself) or through start intents handled in onStartCommand. download marks an
 * item QUEUED, records the URI as pending, raises a download counter and goes foreground; the
 * receiver for downloader broadcasts updates status, lowers the counter, and when it reaches zero
 * saves the map if it changed and leaves the foreground. Status changes stamp a change time and a
 * SAVED result stamps a save time, and comparing the two decides whether a save is needed. A
 * static registry of maps by file name is shared so the saver and loader can reach a map through
 * getCacheMap, and a save in progress or a load in progress for the same name is not started
 * again.
 */
package com.sellalio.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.sellalio.com.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so a bound client can call these methods directly on the instance
 * returned through the binder from onBind.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the selected cache file; it is stamped into every download intent so the
     * downloader's replies can be matched back to it, and it stays empty until selectCache runs.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy; created
     * lazily on first registration and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs queued by download or seen as DOWNLOADING; set back to null whenever the last entry is
     * removed, so every check must handle null.
     */
    private Set<String> pendingFilenames;
    /**
     * Load deferred until the current save ends; each saver outcome starts it and then clears it,
     * and an empty value means nothing is waiting.
     */
    private String pendingLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener listener;

    /**
     * Downloads started by download(); lowered on each completion, cancellation or error of a
     * current or pending URI, clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds; lastChangeTime is set by the status listener and by accepted loads,
     * lastSaveTime only by a SAVED reply. For example, a change at 1000 after a save at 900 gives
     * 1000 > 900, so a save is due.
     */
    private long lastChangeTime, lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Name the saver or loader is working on, empty when idle; replies for any other name are
     * ignored, and a second request for the same name is skipped.
     */
    private String savingFilename, loadingFilename;

    /**
     * Empty or null names are ignored; a null cache removes the entry instead of storing it, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(name, cache);
                }
                else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Reads the flag stored by markNotFound under "notfound_" plus the name in the private
     * preferences file; an empty name or an unset key gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * startSave ignores an empty name, so before any cache is selected nothing is saved even when
     * the change stamp is newer.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Map for currentFilename; selectCache and merge loads replace it, and onDestroy sets it to
     * null, which is why the public accessors below test it first.
     */
    AudioCacheMap cacheMap;

    /**
     * Turns the map's delete result into a DELETED broadcast or an ERROR broadcast with a readable
     * message; selectCache and merge loads attach it to each map the service adopts.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String filename, String filePath, boolean deleted) {
            if (deleted) {
                sendDeletedBroadcast(filename, filePath);
            }
            else {
                sendErrorBroadcastWithMessage(filename, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Gives the service a usable map from construction on; onCreate attaches the status listener
     * to it.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(cacheDeleteListener);
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && caches != null) {
            return caches.get(name);
        }
        return null;
    }

    /**
     * Saves the current map under the given name, and through startSave also registers it under
     * that name.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * apply() writes the flag in the background; null or empty names are ignored.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports a finished download with its source URI and local path to local listeners.
     */
    final void sendDownloadedBroadcast(String fromURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.sellalio.com.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellalio.com.extra.FROM_URI", fromURI);
        intent.putExtra("com.sellalio.com.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: both stamps start at 0, so a fresh service reports no change until a
     * status change or a load happens.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, each wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Prepares the notification channel, the working map and four local receivers; each receiver
     * is created and registered only when its field is null, so it is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // One filter variable is reused; each block builds a new filter before registering its
        // receiver.
        IntentFilter broadcastFilter = null;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel; "audio_cache" must match the id given
        // to the builder in getNotificationBuilder. Low importance, no lights, vibration, badge or
        // lock-screen display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared emptyCache sentinel is swapped for a private map, since the service writes
        // into its map.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyCache) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        // Hooking the listener here makes every status change stamp lastChangeTime and go out as a
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;
        // The downloader's five actions all go to one receiver, which tells them apart by action
        // string.
        if (downloaderReceiver == null) {
            broadcastFilter = new IntentFilter("com.sellalio.com.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.sellalio.com.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.sellalio.com.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.sellalio.com.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.sellalio.com.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }
        if (saverReceiver == null) {
            broadcastFilter = new IntentFilter("com.sellalio.com.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Marks the saver as idle so the first startSave is not taken for a duplicate.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            broadcastFilter = new IntentFilter("com.sellalio.com.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                // Marks the loader as idle so the first loadCache is not skipped.
                loadingFilename = "";
            }
        }
        // Receives results for downloads that were handed to the updater for a cache file other
        // than the selected one.
        if (updaterReceiver == null) {
            broadcastFilter = new IntentFilter("com.sellalio.com.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.sellalio.com.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before anything else, so no late broadcast reaches a service
        // whose map is about to be cleared.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved before the map is dropped; startSave registers the map in the
        // static registry, where the saver can still fetch it.
        saveIfChanged();
        // Detaching both listeners stops the map, which may stay in the static registry, from
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With no map, the accessors fall back to their defaults and download and deleteCache
        // return false.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Built once and reused so every progress update rewrites the same ongoing notification, which
     * alerts only the first time and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged persists it, then is
     * broadcast as STATUS_CHANGE with the status name and file, and finally forwarded to the
     * client listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sellalio.com.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sellalio.com.extra.STATUS", status.name());
            intent.putExtra("com.sellalio.com.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * ArraySet keeps each URI once, so adding one again has no effect.
     */
    private void addPendingDownload(String uri) {
        if (pendingFilenames == null) {
            pendingFilenames = new ArraySet<>();
        }
        pendingFilenames.add(uri);
    }

    // returns false if the download could not be queued
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending is reported as queued without starting a second download, so
        // activeDownloads is not raised twice for it.
        if (isPending(uri)) {
            return true;
        }
        boolean result = false;
        // A missing map or an empty URI returns false.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, an item that is cached and whose file is still on disk is marked
            // READY and announced as ALREADY_IN_CACHE, returning true without touching the
            // network.
            if (!overwrite) {
                if (cacheMap.isCached(uri)) {
                    String filePath = cacheMap.getPath(uri);
                    // The map may list a path whose file is gone; in that case control falls
                    // through to a fresh download.
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(uri, CacheItemState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.sellalio.com.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.sellalio.com.extra.FROM_URI", uri);
                        intent.putExtra("com.sellalio.com.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // Without a network the call returns false and leaves the item's status unchanged.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(uri, CacheItemState.QUEUED);
                // Makes sure the cache directory exists; mkdirs returns false when it already
                // exists, so its result is not checked.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                // A new path is generated and stored in the map first, and the intent then reads
                // it back from the map.
                String tempFilePath = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, tempFilePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.sellalio.com.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.sellalio.com.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.sellalio.com.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.sellalio.com.extra.AUTOPLAY", autoplay);
                // The name of the cache selected at queue time travels with the download and
                // returns in every downloader broadcast, which is how the receiver decides whether
                // the result is for the current cache.
                downloadIntent.putExtra("com.sellalio.com.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.sellalio.com.extra.TIMESTAMP", System.currentTimeMillis()); // now
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.sellalio.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.sellalio.com.extra.OVERWRITE", false);     // we do our own overwrite check
                ArrayList<String> mimeTypes = new ArrayList<String>();        // and won't accept web pages as audio
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.sellalio.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The counter is raised once per started download, so each completion,
                // cancellation or error later lowers it by exactly one.
                Notification notification = getNotificationBuilder().setContentText("").build();
                ++activeDownloads;
                // Uses the same notification id that the progress updates reuse, so progress
                // rewrites this notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Recorded as pending only after the downloader was started; this makes a repeated
                // call short-circuit at the top.
                addPendingDownload(uri);
                result = true;
            }
        }
        return result;
    }

    /**
     * Plain queueing: no overwrite, no autoplay, so an item already on disk is reported as
     * ALREADY_IN_CACHE.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPending(String uri) {
        boolean result = false;
        if (pendingFilenames != null && uri != null) {
            result = pendingFilenames.contains(uri);
        }
        return result;
    }

    /**
     * Returns true as soon as the item is cached, even while deletion is still running or when it
     * has no path; the real outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String filename) {
        boolean result = false;
        if (cacheMap != null && filename != null && filename.length() > 0) {
            if (cacheMap.isCached(filename)) {
                final String filePath = cacheMap.getPath(filename);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The file is deleted in the background; only on success is the item
                        // marked not downloaded and READY and a DELETED broadcast sent.
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(filename, false);
                                    cacheMap.setStatus(filename, CacheItemState.READY);
                                    sendDeletedBroadcast(filename, filePath);
                                }
                                else {
                                    sendErrorBroadcastWithMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    }
                    else {
                        // The file is already gone, so the entry is reset at once and no broadcast
                        // is sent.
                        cacheMap.setDownloaded(filename, false);
                        cacheMap.setStatus(filename, CacheItemState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * With no map this returns CacheItem.empty(); otherwise it returns whatever the map returns
     * for the name.
     */
    public final CacheItem getCacheItem(String filename) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(filename);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Tracked means the map has an entry, which may not be cached on disk; false when there is no
     * map.
     */
    public final boolean isTracked(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(filename);
        }
        return result;
    }

    public final boolean isCached(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(filename);
        }
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(String filename) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(filename);
        }
        return result;
    }

    /**
     * Goes through the map, so the status listener stamps the change and broadcasts it.
     */
    public final void setStatus(String filename, CacheItemState itemStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, itemStatus);
        }
    }

    /**
     * Only one client listener is kept; a new one replaces the old and null removes it.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Pinning is stored through the map's downloaded flag.
     */
    public final void setPinned(String filename, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(filename, pinned);
        }
    }

    /**
     * Passes the percentage to the map; it does nothing once the map is null.
     */
    public final void setProgress2(String filename, int pct) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, pct);
        }
    }

    final void sendDeletedBroadcast(String fromURI, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.sellalio.com.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellalio.com.extra.FROM_URI", fromURI);
        intent.putExtra("com.sellalio.com.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures not tied to one item.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.sellalio.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellalio.com.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URL goes into the FILE extra, the same key STATUS_CHANGE uses.
     */
    final void sendErrorBroadcastWithMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sellalio.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellalio.com.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sellalio.com.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancellations and loads are keyed by FILENAME, not by FILE.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sellalio.com.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellalio.com.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sellalio.com.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellalio.com.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When nothing is registered under the name, an empty map is created, registered and filled by
     * a load; otherwise the registered map is adopted and listeners reattached. With clear set and
     * a different current map, the current entries are first merged in. For example, selecting b
     * while a is current and b is registered gives b.mergeFrom(a), then b becomes current.
     */
    final void selectCache(String filename, boolean clear) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = statusListener;
            if (clear && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * A broadcast counts as current when it carries the name of the cache selected now; results
     * for other caches still update the current map when that map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            // A missing extra makes the download not current.
            String filenameInUse = intent.getStringExtra("com.sellalio.com.extra.AUDIO_CACHE_FILENAME");
            isCurrent = filenameInUse != null && filenameInUse.equals(currentFilename);
            if ("com.sellalio.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Neither current nor tracked: the broadcast is ignored.
                    if (!isCurrent && !cacheMap.contains(fromURI)) {
                        // not listening to this one
                    }
                    else {
                        String toPath = intent.getStringExtra("com.sellalio.com.extra.TO_PATH");
                        cacheMap.setStatus(fromURI, CacheItemState.DOWNLOADING);
                        // The URI is recorded as pending even if this service did not queue it, so
                        // a later completion or failure removes it and lowers the counter.
                        addPendingDownload(fromURI);
                        Intent downloading = new Intent();
                        downloading.setAction("com.sellalio.com.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.sellalio.com.extra.FROM_URI", fromURI);
                        downloading.putExtra("com.sellalio.com.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.sellalio.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Same acceptance test as DOWNLOADING: current cache, or URI tracked by the
                    // current map.
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.sellalio.com.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners reacting to
                        // DOWNLOADED already see it.
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItemState.DOWNLOADED);
                        // Fires the caller's autoplay intent; a cancelled PendingIntent is
                        // ignored.
                        if (intent.getBooleanExtra("com.sellalio.com.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellalio.com.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI is removed, because isPending would return false
                        // afterwards.
                        boolean lowersActiveDownloads = isCurrent || isPending(fromURI);
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromURI);
                            if (pendingFilenames.isEmpty()) {
                                // Dropping the empty set makes later isPending checks return false
                                // at once.
                                pendingFilenames = null;
                            }
                        }
                        sendDownloadedBroadcast(fromURI, toPath);
                        if (lowersActiveDownloads) {
                            --activeDownloads;
                            // Clamped at zero, since a downloader reply can arrive without a
                            // matching increment; the last finished download triggers a save and
                            // removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Even a result applied to the current map above is forwarded, so the updater
                    // records it in the cache file that requested it.
                    if (!isCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.sellalio.com.extra.TO_PATH");
                        // Cache name, URI and path must all be non-empty for the updater to know
                        // where to record the file.
                        if (filenameInUse != null && !filenameInUse.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.sellalio.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied, which keeps AUTOPLAY and
                                // AUTOPLAY_INTENT for the updater's reply; the three explicit
                                // extras are then added.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sellalio.com.extra.AUDIO_CACHE_FILENAME", filenameInUse);
                            updaterIntent.putExtra("com.sellalio.com.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.sellalio.com.extra.PATH", toPath);
                            // Started as a foreground service so it can run while the app is in
                            // the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; item status is not changed.
            if ("com.sellalio.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        long progress = intent.getLongExtra("com.sellalio.com.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.sellalio.com.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.sellalio.com.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        }
                        else {
                            // show only the file name part of the path
                            int slash = toPath.lastIndexOf('/');
                            // Falls back to a backslash separator; for example
                            // "/data/cache/song.mp3" becomes "song.mp3", and a path with neither
                            // separator is shown whole.
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                toPath = toPath.substring(slash + 1);
                            }
                        }
                        // Byte counts are passed as int to setProgress, which takes the maximum
                        // first and the current value second.
                        Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int) total, (int) progress, false).build();
                        // Reusing the foreground notification id replaces that notification
                        // instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download is marked CANCELLED and, when current or pending, counted down
            // the same way as a completion.
            if ("com.sellalio.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItemState.CANCELLED);
                        if (isCurrent || isPending(fromURI)) {
                            if (pendingFilenames != null) {
                                pendingFilenames.remove(fromURI);
                                if (pendingFilenames.isEmpty()) {
                                    pendingFilenames = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // An error marks the item ERROR and sends an error broadcast, with the downloader's
            // message when present and the generic form otherwise, before counting down.
            if ("com.sellalio.com.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.sellalio.com.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorBroadcastWithMessage(fromURI, errorMessage);
                        }
                        else {
                            sendErrorBroadcast();
                        }
                        if (isCurrent || isPending(fromURI)) {
                            if (pendingFilenames != null) {
                                pendingFilenames.remove(fromURI);
                                if (pendingFilenames.isEmpty()) {
                                    pendingFilenames = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the map under the name so the saver can fetch it through getCacheMap;
     * savingFilename is set before the saver starts so its reply can be matched. A save for
     * another name may already be running, and only this name is tracked afterwards.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Note, we might be currently saving some other cache, which is okay.
            if (filename.equals(savingFilename)) {
                // already saving it
            }
            else {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saveIntent.putExtra("com.sellalio.com.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Replies for names other than savingFilename are ignored; every outcome clears savingFilename
     * and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellalio.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save the changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.sellalio.com.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.sellalio.com.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    savingFilename = "";
                    // The deferred load runs only after the save has ended.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if ("com.sellalio.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelledBroadcast(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if ("com.sellalio.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendErrorBroadcast();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Skips null or empty names and a name the loader is already handling; loadingFilename is set
     * before the loader starts, and a deferred load for the same name is cleared since it is now
     * running.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            // invalid name or will be taken care of by currently active loader
        }
        else {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.sellalio.com.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Handles two kinds of load: a normal load of the current file, which gets selected, and a
     * MERGE_AND_DELETE load of another file, which is folded into the current cache, deleted,
     * marked not found and removed from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellalio.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean doBroadcast = false;
                    if (intent.getBooleanExtra("com.sellalio.com.extra.MERGE_AND_DELETE", false)) {
                        // A merge load of the file that is already current is ignored.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            // Nothing happens unless the loader registered the loaded map under
                            // the name.
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = cacheDeleteListener;
                                    cache.statusListener = statusListener;
                                    // The current map is merged into the loaded one, which is then
                                    // adopted and registered under currentFilename, so the other
                                    // file's entries are saved under the current name.
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;
                                    registerCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // result is not used.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }
                                // Marked not found so isMarkedNotFound reports true for this name
                                // from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    // Removing the old name is safe here, because the merged map
                                    // is already registered under currentFilename.
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                doBroadcast = true;
                            }
                        }
                    }
                    else {
                        // A normal load is accepted only if the name is still current; selectCache
                        // with clear merges any different map still in use into the loaded one.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            doBroadcast = true;
                            // Only an accepted normal load frees the loader slot; merge loads
                            // leave loadingFilename as it was.
                            loadingFilename = "";
                        }
                    }
                    if (doBroadcast) {
                        // Stamped as a change so the next saveIfChanged writes the merged or
                        // loaded map.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(filename);
                    }
                }
            }
            // Only the active load's cancellation is reported, and it frees the loader slot.
            if ("com.sellalio.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelledBroadcast(filename);
                    loadingFilename = "";
                }
            }
            if ("com.sellalio.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                // A missing file during a merge load is recorded as not found, so isMarkedNotFound
                // reports true for it; for a normal load, a matching name sends a generic error
                // and frees the slot.
                if (intent.getBooleanExtra("com.sellalio.com.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.sellalio.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
                // Merge loads fail silently; a normal load with a matching name sends a generic
                // error and frees the slot.
                if (intent.getBooleanExtra("com.sellalio.com.extra.MERGE_AND_DELETE", false)) {
                    // nothing to report for merge loads
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater for downloads recorded in another cache file; the KEY extra
     * carries the URI, and the counter is lowered only for URIs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellalio.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String toPath = intent.getStringExtra("com.sellalio.com.extra.PATH");
                    // Autoplay arrives through the extras copied into the updater's intent.
                    if (intent.getBooleanExtra("com.sellalio.com.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellalio.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Stays true unless the URI was pending, in which case this service still
                    // counts it as active.
                    boolean inProgress = true;
                    if (isPending(filename)) {
                        // isPending returned true, so the set is non-null here.
                        pendingFilenames.remove(filename);
                        if (pendingFilenames.isEmpty()) {
                            pendingFilenames = null;
                        }
                        inProgress = false;
                    }
                    // The DOWNLOADED broadcast goes out whether or not the URI was pending.
                    sendDownloadedBroadcast(filename, toPath);
                    if (!inProgress) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A cancellation from the updater only clears pending state and the counter; no
            // broadcast is sent.
            if ("com.sellalio.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    boolean inProgress = true;
                    if (isPending(filename)) {
                        pendingFilenames.remove(filename);
                        if (pendingFilenames.isEmpty()) {
                            pendingFilenames = null;
                        }
                        inProgress = false;
                    }
                    if (!inProgress) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An updater error is handled like a cancellation, with no broadcast.
            if ("com.sellalio.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellalio.com.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    boolean inProgress = true;
                    if (isPending(filename)) {
                        pendingFilenames.remove(filename);
                        if (pendingFilenames.isEmpty()) {
                            pendingFilenames = null;
                        }
                        inProgress = false;
                    }
                    if (!inProgress) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * START does nothing beyond getting the service created; SET_ITEM is accepted and does
     * nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED is skipped when nothing changed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action with no null check, so each start intent is expected to carry one.
        String action = intent.getAction();
        if (action.equals("com.sellalio.com.AudioCache.action.START")) {
        }
        else if (action.equals("com.sellalio.com.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    name = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.sellalio.com.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(name);
            }
        }
        else if (action.equals("com.sellalio.com.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.sellalio.com.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    name = currentFilename;
                }
            }
            loadCache(name);
        }
        else if (action.equals("com.sellalio.com.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.sellalio.com.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sellalio.com.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sellalio.com.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellalio.com.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.sellalio.com.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
            deleteCache(fromURI);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start request comes in.
        return START_NOT_STICKY;
    }

}
