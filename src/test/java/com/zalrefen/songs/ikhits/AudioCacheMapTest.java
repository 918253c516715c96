/*
 * Robolectric tests of AudioCacheMap's file naming, capacity eviction, merging and saving. Each
 * test uses a fresh map that holds at most two items and whose deletion callback records "key
 * success" strings.
 */
package com.zalrefen.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));

    /**
     * Creates an empty file in the map's directory, records it as the key's path and sets the
     * key's flag, which the tests treat as the mark of a stored item.
     */
    private File stored(String key, String name) throws IOException {
        final File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setPath(key, file.getPath());
        map.setFlag(key, true);
        return file;
    }

    @Test
    public void generatedPathsAreNewFilesNamedAfterTheAddress() throws IOException {
        // The query is dropped and the last path segment names the file.
        final String first = map.generatePath("http://host/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);

        stored("http://host/music/song.mp3", "song.mp3");
        // song.mp3 is now taken by a stored item, so the next address ending in song.mp3 gets
        // song-1.mp3.
        final String second = map.generatePath("http://other/song.mp3");
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), second);
        map.setPath("http://other/song.mp3", second);
        // A path set without the flag still reserves its name, yet isStored stays false for that
        // key.
        assertNotEquals(second, map.generatePath("http://third/song.mp3"));
        assertEquals("song-1.mp3", map.getName("http://other/song.mp3"));
        assertFalse(map.isStored("http://other/song.mp3"));
        assertEquals("", map.getPath("http://unknown/"));
    }

    @Test
    public void pastItsCapacityTheOldestItemAndItsFileGo() throws IOException {
        // With capacity 2, adding c after a and b evicts a, the oldest; its file is deleted and
        // the callback records "a true".
        final File oldest = stored("a", "a.mp3");
        map.setStatus("b", CacheItem.Status.QUEUED);

        map.setStatus("c", CacheItem.Status.QUEUED);

        assertFalse(map.containsItem("a"));
        assertFalse(oldest.exists());
        assertEquals(List.of("a true"), deleted);
        assertTrue(map.containsItem("b") && map.containsItem("c"));
    }

    @Test
    public void aMergeAddsOnlyTheItemsThisMapLacks() {
        final List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.Status.ERROR);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);

        // The merge keeps this map's DOWNLOADING entry for a over the other map's ERROR, adds b,
        // and calls no status listener, so only the earlier change is recorded.
        map.mergeFrom(other);

        assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("b"));
        assertEquals(List.of("a DOWNLOADING"), changes);
    }

    @Test
    public void aSavedMapLoadsAgainAndAMissingFileIsNotFound() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        stored("a", "a.mp3");
        map.setBookmark("a", 7000);
        map.setStatusAndProgress("a", 50, CacheItem.Status.DOWNLOADED);
        map.save(context, "cache.dat");

        // Loading with a capacity of 5 restores path, flag, bookmark and status; a file that was
        // never saved raises FileNotFoundException rather than yielding an empty map.
        final AudioCacheMap loaded = AudioCacheMap.load(context, "cache.dat", 5);

        assertTrue(loaded.isStored("a"));
        assertEquals(map.getPath("a"), loaded.getPath("a"));
        assertEquals(7000, loaded.getItem("a").bookmarkPosition);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.load(context, "none.dat", 5));
    }
}
