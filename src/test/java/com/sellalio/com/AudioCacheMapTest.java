/*
 * Unit tests of AudioCacheMap under Robolectric, which lets Environment and Uri work on the JVM.
 * Each test gets a fresh map that records every delete report in deleted as "uri path result".
 */
package com.sellalio.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellalio.com.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap((uri, path, done) -> deleted.add(uri + " " + path + " " + done));

    private File existingFile(String name) throws IOException {
        File file = new File(map.getDirectory(), name);
        // The cache folder may not exist yet, so it is created before the file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void mergeTakesTheOtherStatusAndKeepsAPathItLacks() {
        map.setPath("u", "/cache/a1.mp3");
        map.setDownloaded("u", true);
        map.setStatus("u", CacheItemState.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("u", CacheItemState.QUEUED);
        other.setProgress("u", 30);
        // v gets a path in other but is not downloaded, so after the merge it has the path and is
        // not cached.
        other.setPath("v", "/cache/a2.mp3");

        map.mergeFrom(other);

        CacheItem item = map.getItem("u");
        assertEquals(CacheItemState.QUEUED, item.status);
        assertEquals(30, item.progress);
        assertEquals("/cache/a1.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals("/cache/a2.mp3", map.getPath("v"));
        assertFalse(map.isCached("v"));
    }

    @Test
    public void aReplacedPathDeletesTheOldFileAndReportsIt() throws IOException {
        File first = existingFile("a1.mp3");
        File second = existingFile("a2.mp3");
        // Setting the same path again deletes nothing, so the first report comes only when the
        // second path replaces the first.
        map.setPath("u", first.getPath());
        map.setPath("u", first.getPath());
        map.setPath("u", second.getPath());
        assertFalse(first.exists());

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("u", "/cache/a3.mp3");
        // The merge replaces u's path with a3.mp3, which never existed, and deletes second; the
        // merging map's own listener makes the second report.
        map.mergeFrom(other);
        assertFalse(second.exists());
        assertEquals(Arrays.asList("u " + first.getPath() + " true", "u " + second.getPath() + " true"), deleted);
    }

    @Test
    public void onlyADownloadedEntryIsCached() {
        map.setStatus("u", CacheItemState.DOWNLOADED);
        assertTrue(map.contains("u"));
        assertFalse(map.isCached("u"));
        map.setDownloaded("u", true);
        assertTrue(map.isCached("u"));
        assertFalse(map.isCached("v"));
        assertEquals("", map.getPath("v"));
    }

    @Test
    public void generatedPathsAreNew() throws IOException {
        // The query is not part of the last path segment, so the extension is .mp3 and the first
        // free name is a1.mp3.
        String first = map.generatePath("http://example.test/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "a1.mp3").getPath(), first);
        map.setPath("u", first);
        // a1.mp3 is now tracked and a2.mp3 exists on disk, so the next free number is 3.
        existingFile("a2.mp3");
        String third = map.generatePath("http://example.test/song.mp3");
        assertEquals(new File(map.getDirectory(), "a3.mp3").getPath(), third);
    }
}
