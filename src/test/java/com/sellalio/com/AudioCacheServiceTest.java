/*
 * End-to-end tests of AudioCacheService under Robolectric against a local HttpServer that serves a
 * 70000-byte song, a short jingle and an HTML page. Each test drives the service through Host, by
 * intents or through the bound API, then checks entries, cache files on disk, recorded broadcasts
 * and notifications. Static registrations are cleared after each test so that cache maps do not
 * carry over into the next one.
 */
package com.sellalio.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sellalio.com.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Large enough to need several reads by FileDownloader; it is filled with 7 in setUp so
     * downloaded bytes can be compared.
     */
    private final byte[] song = new byte[70000];
    private final byte[] jingle = "a short jingle".getBytes();
    private HttpServer server;
    private String base;
    /**
     * The Accept header of the latest request, written by the server thread in serve.
     */
    private String accept;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", song);
        serve("/jingle.mp3", "audio/mpeg", jingle);
        serve("/page.html", "text/html", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        // onBind returns a ServiceBinder, which gives direct access to the running service for the
        // bound-API calls.
        service = ((ServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
        for (String name : new String[] {"songs", "other", "old"}) {
            // Registration is done through a static method and outlives this test instance, so
            // every name the tests use is cleared.
            AudioCacheService.registerCache(name, null);
        }
    }

    private void serve(String path, String type, byte[] body) {
        // Only these paths have handlers; a request for any other path, such as /missing.mp3, gets
        // HttpServer's 404 reply.
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The fixed length gives the response a Content-Length, so the downloader knows the
            // total size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static Intent download(String uri) {
        return new Intent("com.sellalio.com.AudioCache.action.DOWNLOAD").putExtra("com.sellalio.com.extra.FROM_URI", uri);
    }

    private static Intent withName(String action, String name) {
        return new Intent(action).putExtra("com.sellalio.com.extra.FILENAME", name);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Reads a cache file straight from the app's private files, in the same format the service
     * uses.
     */
    private AudioCacheMap readCacheFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(name))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes a cache file that holds one downloaded entry, used as the source of a merge.
     */
    private void writeCacheFile(String name, String uri, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        map.setDownloaded(uri, true);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void boundClientReadsAndChangesItems() {
        String uri = base + "/song.mp3";
        List<String> heard = new ArrayList<>();
        service.setStatusListener((file, status) -> heard.add(file + " " + status));
        // The first setStatus on an unknown URI counts as a change, so the listener hears QUEUED;
        // setPinned and setProgress2 do not touch the status and add nothing to heard.
        service.setStatus(uri, CacheItemState.QUEUED);
        service.setPinned(uri, true);
        service.setProgress2(uri, 40);
        host.runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItemState.QUEUED, item.status);
        assertTrue(item.downloaded);
        assertEquals(40, item.progress);
        assertTrue(service.isTracked(uri));
        assertTrue(service.isCached(uri));
        // No path was ever set for this entry, so its cache path is empty.
        assertEquals("", service.getCachePath(uri));
        assertFalse(service.isTracked(base + "/jingle.mp3"));
        assertEquals(Arrays.asList(uri + " QUEUED"), heard);
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.sellalio.com.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("com.sellalio.com.extra.FILE"));
    }

    @Test
    public void downloadsTwoFilesWithProgressNotifications() throws IOException {
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.sellalio.com.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification text is read at each PROGRESS broadcast. Each file sends at
                // least its final report, so two or more are expected, and fewer than nine shows
                // the reports are throttled.
                Notification notification = notifications().getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(watcher, progress);

        host.start(download(base + "/song.mp3"));
        host.start(download(base + "/jingle.mp3"));
        // LocalBroadcastManager outlives the test, as Host.close says
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(watcher);

        assertEquals("audio/*", accept);
        for (String name : new String[] {"song", "jingle"}) {
            String uri = base + "/" + name + ".mp3";
            assertEquals(CacheItemState.DOWNLOADED, service.getCacheItem(uri).status);
            assertArrayEquals(name.equals("song") ? song : jingle, read(service.getCachePath(uri)));
            String path = new File(service.getCachePath(uri)).getName();
            // The notification text names the file being downloaded.
            assertTrue(shown.contains(path));
            boolean downloading = false;
            for (Intent broadcast : host.broadcasts) {
                if (uri.equals(broadcast.getStringExtra("com.sellalio.com.extra.FROM_URI"))) {
                    downloading |= broadcast.getAction().endsWith(".DOWNLOADING");
                    if (broadcast.getAction().endsWith(".DOWNLOADED")) {
                        // Every DOWNLOADED for a URI must come after a DOWNLOADING for it, and
                        // must carry the path the entry now has.
                        assertTrue(downloading);
                        assertEquals(service.getCachePath(uri), broadcast.getStringExtra("com.sellalio.com.extra.TO_PATH"));
                    }
                }
            }
        }
        // the song alone takes nine buffers
        assertTrue(shown.size() >= 2 && shown.size() < 9);
        // No download notification is left once the queue is empty.
        assertEquals(0, notifications().size());
    }

    @Test
    public void autoplaySendsTheIntentWhenDone() {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("com.sellalio.com.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(base + "/jingle.mp3")
                .putExtra("com.sellalio.com.extra.AUTOPLAY", true)
                .putExtra("com.sellalio.com.extra.AUTOPLAY_INTENT", play));

        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The PendingIntent's broadcast is the last one sent through the app context after the
        // download.
        assertEquals("com.sellalio.com.test.PLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void cachedFileIsNotDownloadedAgainUnlessOverwritten() throws IOException {
        String uri = base + "/song.mp3";
        host.start(download(uri));
        String oldPath = service.getCachePath(uri);

        host.start(download(uri));
        // A second download of a cached URI is answered with ALREADY_IN_CACHE naming the existing
        // file, and the entry returns to READY.
        assertEquals(oldPath, host.last("ALREADY_IN_CACHE").getStringExtra("com.sellalio.com.extra.TO_PATH"));
        assertEquals(CacheItemState.READY, service.getCacheItem(uri).status);
        host.start(download(base + "/jingle.mp3"));
        // No notification is left after one download that was skipped and one that ran.
        assertEquals(0, notifications().size());

        host.start(download(uri).putExtra("com.sellalio.com.extra.OVERWRITE", true));
        String newPath = service.getCachePath(uri);
        // With OVERWRITE the URI gets a new path; replacing the path deletes the old file and
        // broadcasts DELETED with it.
        assertNotEquals(oldPath, newPath);
        assertArrayEquals(song, read(newPath));
        assertFalse(new File(oldPath).exists());
        assertEquals(oldPath, host.last("DELETED").getStringExtra("com.sellalio.com.extra.TO_PATH"));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws IOException {
        // missing.mp3 gets a 404 and page.html the type text/html, and both are expected to end as
        // ERROR with no file left.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            host.broadcasts.clear();
            host.start(download(uri));
            assertEquals(CacheItemState.ERROR, service.getCacheItem(uri).status);
            assertTrue(host.last("ERROR").getStringExtra("com.sellalio.com.extra.FILE").contains(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }

        // a target file that exists by the time the downloader runs
        String uri = base + "/jingle.mp3";
        // The file appears after the request reached the service, so the downloader's own
        // existence check gives CANCELLED.
        host.controller.withIntent(download(uri)).startCommand(0, 100);
        assertTrue(new File(service.getCachePath(uri)).createNewFile());
        host.runStartedServices();
        assertEquals(CacheItemState.CANCELLED, service.getCacheItem(uri).status);

        int closedPort;
        // A socket bound to a free port and then closed leaves a port where nothing listens, so
        // the connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        uri = "http://127.0.0.1:" + closedPort + "/song.mp3";
        host.start(download(uri));
        assertEquals(CacheItemState.ERROR, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertEquals(0, notifications().size());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() {
        String song = base + "/song.mp3";
        String jingle = base + "/jingle.mp3";
        host.start(download(song));
        host.start(download(jingle));
        String path = service.getCachePath(song);

        host.start(new Intent("com.sellalio.com.AudioCache.action.DELETE").putExtra("com.sellalio.com.extra.FROM_URI", song));
        // DELETE completes asynchronously, so the test waits for the DELETED broadcast.
        assertTrue(host.await(() -> host.last("DELETED") != null));
        assertEquals(song, host.last("DELETED").getStringExtra("com.sellalio.com.extra.FROM_URI"));
        assertEquals(path, host.last("DELETED").getStringExtra("com.sellalio.com.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting the file keeps the entry tracked, clears downloaded and resets the status to
        // READY.
        assertTrue(service.isTracked(song));
        assertFalse(service.isCached(song));
        assertEquals(CacheItemState.READY, service.getCacheItem(song).status);

        assertTrue(service.deleteCache(jingle));
        assertTrue(host.await(() -> jingle.equals(host.last("DELETED").getStringExtra("com.sellalio.com.extra.FROM_URI"))));
        assertFalse(new File(service.getCachePath(jingle)).exists());
    }

    @Test
    public void deleteReportsAFileThatStaysAndResetsOneThatIsGone() throws IOException {
        String song = base + "/song.mp3";
        String jingle = base + "/jingle.mp3";
        host.start(download(song));
        host.start(download(jingle));
        File folder = new File(service.getCachePath(song));
        // Replacing the song's file with a non-empty folder makes File.delete fail.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        assertTrue(new File(service.getCachePath(jingle)).delete());
        host.broadcasts.clear();

        service.deleteCache(song);
        assertTrue(host.await(() -> host.last("ERROR") != null));
        assertTrue(host.last("ERROR").getStringExtra("com.sellalio.com.extra.ERROR_MESSAGE").startsWith("unable to delete file"));
        // A failed delete leaves the entry cached.
        assertTrue(service.isCached(song));

        host.broadcasts.clear();
        service.deleteCache(jingle);
        host.runStartedServices();
        // A file that is already gone is reset to not cached and READY, with neither DELETED nor
        // ERROR.
        assertFalse(service.isCached(jingle));
        assertEquals(CacheItemState.READY, service.getCacheItem(jingle).status);
        assertNull(host.last("DELETED"));
        assertNull(host.last("ERROR"));
    }

    @Test
    public void selectedCacheIsSavedAfterDownloadsAndLoadedByANewService() throws IOException {
        service.selectCache("songs", false);
        host.runStartedServices();
        // The songs file does not exist yet, so selecting it first reports ERROR.
        assertNotNull(host.last("ERROR"));
        host.start(download(base + "/song.mp3"));
        host.start(download(base + "/jingle.mp3"));
        // Each download is saved into the selected cache file without an explicit SAVE_CACHE.
        assertTrue(readCacheFile("songs").isCached(base + "/song.mp3"));
        assertTrue(readCacheFile("songs").isCached(base + "/jingle.mp3"));

        // a new process: nothing is registered yet
        host.close();
        // Clearing the static registration makes the new Host load the map from the file, as the
        // LOADED broadcast shows.
        AudioCacheService.registerCache("songs", null);
        host = new Host();
        host.service.selectCache("songs", false);
        host.runStartedServices();
        assertEquals("songs", host.last("LOADED").getStringExtra("com.sellalio.com.extra.FILENAME"));
        assertTrue(host.service.isCached(base + "/song.mp3"));
        assertTrue(host.service.isCached(base + "/jingle.mp3"));
    }

    @Test
    public void saveCacheWritesTheMap() throws IOException {
        service.setPinned("http://example.test/a.mp3", true);
        service.setStatus("http://example.test/a.mp3", CacheItemState.DOWNLOADED);
        host.start(withName("com.sellalio.com.AudioCache.action.SAVE_CACHE", "songs"));

        assertEquals("songs", host.last("SAVED").getStringExtra("com.sellalio.com.extra.FILENAME"));
        CacheItem item = readCacheFile("songs").getItem("http://example.test/a.mp3");
        assertTrue(item.downloaded);
        assertEquals(CacheItemState.DOWNLOADED, item.status);

        host.controller.withIntent(withName("com.sellalio.com.AudioCache.action.SAVE_CACHE", "songs")
                .putExtra("com.sellalio.com.extra.ONLY_IF_CHANGED", true)).startCommand(0, 100);
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // the map is gone from the registry by the time the saver runs
        host.controller.withIntent(withName("com.sellalio.com.AudioCache.action.SAVE_CACHE", "other")).startCommand(0, 101);
        // The registration is cleared after the request was sent but before the saver runs, so the
        // saver finds no map and cancels without creating a file.
        AudioCacheService.registerCache("other", null);
        host.runStartedServices();
        assertEquals("other", host.last("CANCELLED").getStringExtra("com.sellalio.com.extra.FILENAME"));
        assertFalse(host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void loadingAMissingFileGivesError() {
        host.start(withName("com.sellalio.com.AudioCache.action.LOAD_CACHE", "songs"));
        // Loading a cache file that does not exist is reported as ERROR, not LOADED.
        assertNotNull(host.last("ERROR"));
        assertNull(host.last("LOADED"));
    }

    @Test
    public void mergeLoadJoinsTheCurrentMapAndDeletesTheFile() throws IOException {
        service.selectCache("songs", false);
        service.setStatus("http://example.test/a.mp3", CacheItemState.QUEUED);
        // The old file holds b at a2.mp3, downloaded, while the current map holds only a, as
        // QUEUED.
        writeCacheFile("old", "http://example.test/b.mp3", "/sdcard/cache/a2.mp3");

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.sellalio.com.extra.FILENAME", "old")
                .putExtra("com.sellalio.com.extra.MERGE_AND_DELETE", true));
        host.runStartedServices();

        assertEquals("old", host.last("LOADED").getStringExtra("com.sellalio.com.extra.FILENAME"));
        // The merge keeps a's status because the old file has no entry for a, and it takes b's
        // path.
        assertEquals(CacheItemState.QUEUED, service.getCacheItem("http://example.test/a.mp3").status);
        assertEquals("/sdcard/cache/a2.mp3", service.getCachePath("http://example.test/b.mp3"));
        // The merged file is deleted later than LOADED, hence the wait; afterwards its name is
        // marked as not found.
        assertTrue(host.await(() -> !host.app.getFileStreamPath("old").exists()));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "old"));
        // b came with a non-empty path, so its downloaded flag was merged too.
        assertTrue(AudioCacheService.getCacheMap("songs").isCached("http://example.test/b.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = base + "/jingle.mp3";
        service.selectCache("other", false);
        host.runStartedServices();
        // The download is queued while other is selected and finishes after songs is selected.
        host.controller.withIntent(download(uri)).startCommand(0, 100);
        service.selectCache("songs", false);
        host.runStartedServices();

        // The result is recorded in the other file, not in the map now in use.
        assertFalse(service.isTracked(uri));
        CacheItem item = readCacheFile("other").getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItemState.DOWNLOADED, item.status);
        assertArrayEquals(jingle, read(item.path));
        assertEquals(item.path, host.last("DOWNLOADED").getStringExtra("com.sellalio.com.extra.TO_PATH"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void downloadForACacheFileMergedAwayIsCancelled() throws IOException {
        String uri = base + "/jingle.mp3";
        service.selectCache("other", false);
        host.runStartedServices();
        host.controller.withIntent(download(uri)).startCommand(0, 100);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.sellalio.com.extra.FILENAME", "other")
                .putExtra("com.sellalio.com.extra.MERGE_AND_DELETE", true));
        service.selectCache("songs", false);
        host.runStartedServices();

        // The merge deleted other and marked it as not found before the download was recorded, so
        // the update is cancelled and no DOWNLOADED broadcast is expected.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertNull(host.last("DOWNLOADED"));
        assertEquals(0, notifications().size());
    }
}
