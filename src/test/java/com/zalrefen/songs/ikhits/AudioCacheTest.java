/*
 * End-to-end Robolectric tests of the audio cache, driven through the started screen's context
 * menu. An HTTP server on the loopback address answers every download, and row 2 of the current
 * playlist is pointed at it. Each test picks a menu group for a row, then waits on the cache map's
 * status, the stored files, broadcasts gathered with listen, or the download notification. Two
 * tests start a second screen or a new Device to check what is read back from the saved cache
 * files.
 */
package com.zalrefen.songs.ikhits;

import static com.zalrefen.songs.ikhits.ScreenStartTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final int SONG_BYTES = 200 * 1024;

    /**
     * Fields initialise in order, so the server exists before webSongAt reads its port for song.
     */
    private final HttpServer server = serve();
    private Device device = new Device();
    private Audio597016 screen = ScreenStartTest.start(device);
    private AudioCacheService cache = device.service(AudioCacheService.class);
    private final String song = webSongAt("/song.mp3");

    /** Serves a song, a song that comes slowly, and an error page, on the loopback address. */
    private static HttpServer serve() {
        try {
            // Port 0 lets the system pick a free port, which webSongAt reads back.
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                final boolean page = path.equals("/page.mp3");
                exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
                // Every path declares and sends 204800 zero bytes in 200 chunks of 1024; /slow.mp3
                // sleeps 20 ms per chunk, about four seconds in all, which leaves time to cancel
                // it mid-download.
                exchange.sendResponseHeaders(200, SONG_BYTES);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int sent = 0; sent < SONG_BYTES; sent += 1024) {
                        out.write(new byte[1024]);
                        if (path.equals("/slow.mp3")) {
                            Thread.sleep(20);
                        }
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Points the web song of the playlist at the server, and returns its address. */
    private String webSongAt(String path) {
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Row 2 is the playlist's web song, so handle calls on row 2 act on this address.
        Audio597016_PlaylistManager.getCurrentPlaylist().getItem(2).uri = uri;
        return uri;
    }

    /** Picks the context menu item of the group for the row, as a menu that offered it would. */
    private void handle(int group, int row) {
        // The item carries the handler's group and, as its id, the row; onContextItemSelected then
        // receives it like a real menu choice.
        final MenuItem item = new ContextMenuBuilder(screen).add(group, row, 0, "");
        screen.onContextItemSelected(item);
    }

    private CacheItem.Status status(String uri) {
        return cache.cacheMap.getStatus(uri);
    }

    private Notification downloadNotification() {
        return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void theBoundCacheUsesTheSharedFileAndMergesTheScreensFileOnce() throws IOException {
        // The bound service works on the shared audio_cache.dat. The screen's own file is missing
        // at first, and a second screen start sends no further FILE_NOT_FOUND broadcast.
        assertEquals("audio_cache.dat", cache.currentFileName);
        device.await(() -> AudioCacheService.isNotFound(cache, "Audio597016_cache.dat"));
        final List<Intent> missing = listen(device.app, "com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        ScreenStartTest.start(device);
        assertTrue(missing.isEmpty());

        // Writing the screen's file with one stored item and clearing the service's preferences
        // lets the next start merge that item into the shared cache.
        final AudioCacheMap own = new AudioCacheMap(10, null);
        own.setPath("http://elsewhere/a.mp3", own.getDirectory() + "/a.mp3");
        own.setFlag("http://elsewhere/a.mp3", true);
        own.save(device.app, "Audio597016_cache.dat");
        device.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        ScreenStartTest.start(device);
        device.await(() -> cache.isItemStored("http://elsewhere/a.mp3"));

        // After the merge, the screen's file is gone and marked not found again, while the shared
        // file name is unchanged.
        assertFalse(new File(device.app.getFilesDir(), "Audio597016_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(cache, "Audio597016_cache.dat"));
        assertEquals("audio_cache.dat", cache.currentFileName);
    }

    @Test
    public void aDownloadIsStoredSavedAndLoadedAgainInANewProcess() {
        final List<Intent> progress = listen(device.app, FileDownloader.PROGRESS);
        final List<Intent> saved = listen(device.app, AudioCacheService.SAVED);

        // Group 12 on row 2 starts the download; the test waits for DOWNLOADED and exactly one
        // SAVED broadcast.
        handle(12, 2);
        device.await(() -> status(song) == CacheItem.Status.DOWNLOADED && saved.size() == 1);

        assertTrue(cache.isItemStored(song));
        // The stored file holds all 204800 bytes and lies directly in the cache directory, and the
        // last progress broadcast reports the full count.
        assertEquals(SONG_BYTES, new File(cache.getItemPath(song)).length());
        assertTrue(new File(cache.getItemPath(song)).getParent().equals(cache.getCachePath()));
        assertEquals(SONG_BYTES, progress.get(progress.size() - 1).getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertTrue(new File(device.app.getFilesDir(), "audio_cache.dat").exists());

        // A new Device with a fresh screen and service must read the item back from the saved
        // file.
        device = new Device();
        screen = ScreenStartTest.start(device);
        cache = device.service(AudioCacheService.class);
        device.await(() -> cache.isItemStored(song));
        assertEquals(CacheItem.Status.DOWNLOADED, status(song));

        final List<Intent> already = listen(device.app, AudioCacheService.ALREADY_IN_CACHE);
        // Queueing an item that is already stored is accepted, but it only broadcasts
        // ALREADY_IN_CACHE, with no download notification.
        assertTrue(cache.queueDownload(song));
        device.await(() -> already.size() == 1);
        assertNull(downloadNotification());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingWrittenIsSavedNext() throws Exception {
        final List<Intent> saved = listen(device.app, AudioCacheService.SAVED);
        cache.setBookmarkPosition(song, 1000);
        cache.saveCache("audio_cache.dat");
        device.deliver();
        // Polls the file every 5 ms, for up to 10 seconds, until the first save shows bookmark
        // 1000.
        for (long end = System.currentTimeMillis() + 10000; bookmark(song) != 1000; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }

        Thread.sleep(5); // a moment after the save began
        // The second save, requested only if changed, must still see this bookmark as a change and
        // write 2000.
        cache.setBookmarkPosition(song, 2000);
        device.await(() -> saved.size() == 1);
        device.app.startService(new Intent(AudioCacheService.SAVE_CACHE, null, device.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        device.await(() -> saved.size() == 2);

        assertEquals(2000, bookmark(song));
    }

    /** The bookmark of the item in the shared cache file, or -1 while the file can't be read. */
    private int bookmark(String uri) {
        // Reading the file into a fresh map of capacity 10 gives -1 for a missing item or an I/O
        // failure, so a polling loop just keeps waiting.
        try {
            final CacheItem item = AudioCacheMap.load(device.app, "audio_cache.dat", 10).getItem(uri);
            return item == null ? -1 : item.bookmarkPosition;
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws IOException {
        final List<Intent> loaded = listen(device.app, AudioCacheLoader.LOADED);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("a", true);
        other.save(device.app, "other.dat");
        // LOAD_CACHE with a file name loads that file. Sending it again after the file changed
        // gives a second LOADED broadcast, and the static map for other.dat then holds b, while
        // the service keeps audio_cache.dat.
        final Intent load = new Intent(AudioCacheService.LOAD_CACHE, null, device.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
        device.app.startService(load);
        device.await(() -> loaded.size() == 1);

        other.setFlag("b", true);
        other.save(device.app, "other.dat");
        device.app.startService(load);
        device.await(() -> loaded.size() == 2);

        assertTrue(AudioCacheService.getCacheMap("other.dat").getItem("b").local);
        assertEquals("audio_cache.dat", cache.currentFileName);
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceItIsDownloaded() {
        final AudioService player = device.service(AudioService.class);

        // Group 11 on row 2 downloads the web song and plays it, so the stored file and the
        // playing title are checked together.
        handle(11, 2);
        device.await(player::isPlaying);

        assertTrue(cache.isItemStored(song));
        assertEquals("Web Song", player.getCurrentItem().title);
    }

    @Test
    public void cancelStopsARunningDownload() {
        final String slow = webSongAt("/slow.mp3");
        final List<Intent> cancelled = listen(device.app, FileDownloader.CANCELLED);
        // The slow song is cancelled with group 13 once it is DOWNLOADING; it must end CANCELLED
        // with its partial file removed.
        handle(12, 2);
        device.await(() -> status(slow) == CacheItem.Status.DOWNLOADING);

        handle(13, 2);
        device.await(() -> cancelled.size() == 1);

        assertEquals(CacheItem.Status.CANCELLED, status(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileFromTheCache() {
        cache.queueDownload(song);
        device.await(() -> cache.isItemStored(song));
        final File file = new File(cache.getItemPath(song));

        // Group 19 deletes the stored file and returns the item to READY.
        handle(19, 2);
        device.await(() -> !cache.isItemStored(song));

        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, status(song));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillClearsTheItem() {
        cache.queueDownload(song);
        device.await(() -> cache.isItemStored(song));
        // The map is kept before onDestroy, so the deletion that finishes afterwards can still be
        // checked on it.
        final AudioCacheMap map = cache.cacheMap;
        final List<Intent> deleted = listen(device.app, AudioCacheService.DELETED);

        handle(19, 2);
        cache.onDestroy();
        device.await(() -> deleted.size() == 1);

        assertFalse(map.isStored(song));
    }

    @Test
    public void theTrackHandlersPlayPauseStopAndClearBookmarks() {
        final AudioService player = device.service(AudioService.class);
        final Playlist playlist = Audio597016_PlaylistManager.getCurrentPlaylist();
        // Group 18 resets this bookmark to 0. Then row 1 is played with 14 and rewound with 18
        // after four seconds, so its position drops under one second; it is paused with 16, row 0
        // is played with 15, and finally 17 stops it.
        cache.setBookmarkPosition(playlist.getItemPath(2), 5000);

        handle(18, 2);
        assertEquals(0, cache.getItem(playlist.getItemPath(2)).bookmarkPosition);
        handle(14, 1);
        device.await(player::isPlaying);
        device.play(java.time.Duration.ofSeconds(4));
        handle(18, 1);
        device.await(() -> player.getCurrentPosition() < 1000);
        handle(16, 1);
        device.await(player::isPaused);
        handle(15, 0);
        device.await(() -> player.isPlaying() && playlist.isCurrentIndex(0));
        handle(17, 0);
        device.await(player::isStopped);
    }

    @Test
    public void anHtmlAnswerIsRefusedAndNothingIsStored() {
        final String page = webSongAt("/page.mp3");
        final List<Intent> errors = listen(device.app, AudioCacheService.ERROR);

        handle(12, 2);
        // The server's text/html answer must set ERROR and broadcast the refusal with the content
        // type, leaving no file behind.
        device.await(() -> status(page) == CacheItem.Status.ERROR && !errors.isEmpty());

        assertEquals("Refused content of type text/html", errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertFalse(cache.isItemStored(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
    }

    @Test
    public void withoutAConnectionNothingIsDownloaded() {
        // With no active network, both queueDownload and deleteItem return false, the status stays
        // NONE and no notification appears.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.queueDownload(song));
        assertFalse(cache.deleteItem(song));
        assertEquals(CacheItem.Status.NONE, status(song));
        assertNull(downloadNotification());
    }
}
