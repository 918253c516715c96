/*
 * Sends LOAD, EXPAND, SAVE and CANCEL requests to Audio597016_PlaylistManager, either directly as
 * service intents or through the screen. It then checks the local broadcasts, their status extras,
 * the saved JSON file and the current playlist that result. The age helper edits the saved file's
 * timestamp so that a save can look older or newer than it is. Together the tests cover a refresh,
 * stale and future-dated saves, cancelling, saving with nothing loaded, and which request the
 * screen sends when it comes back after a stop.
 */
package com.zalrefen.songs.ikhits;

import static com.zalrefen.songs.ikhits.ScreenStartTest.PREFIX;
import static com.zalrefen.songs.ikhits.ScreenStartTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA_STATUS = "com.sampledev.songs.ikhits.PlaylistManager.extra.STATUS";
    private static final String FILE = "Audio597016_playlist.json";

    private final Device device = new Device();

    /**
     * Builds an explicit intent for the manager service whose action is PREFIX plus "action." plus
     * the given name, for example PREFIX + "action.LOAD".
     */
    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, device.app, Audio597016_PlaylistManager.class);
    }

    private void send(Intent request) {
        device.app.startService(request);
    }

    /** Moves the saved playlist's time of saving by the given milliseconds. */
    private void age(long millis) throws Exception {
        // The file must already exist, so callers first wait for a save or write one themselves. A
        // negative amount moves the timestamp into the future.
        final File file = new File(device.app.getFilesDir(), FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refreshExpandsAgainKeepingTheModesAndSaves() throws Exception {
        final Audio597016 screen = ScreenStartTest.start(device);
        // Waits for the first start's expand-and-save to finish, so the edits and the refresh that
        // follow start from a saved playlist.
        device.await(() -> Audio597016_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // One click each turns shuffle on and sets repeat to one track; these are the modes the
        // refresh must keep.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Makes the saved file a minute old, so a timestamp within the last 30 s after the refresh
        // can only come from a new save.
        age(60000L);
        final List<Intent> expanded = listen(screen, PREFIX + "broadcast.PLAYLIST_EXPANDED");
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);

        // The refresh item shows its action view while the expand runs. It collapses once
        // PLAYLIST_EXPANDED has arrived and the status is SAVED again.
        assertTrue(refresh.isActionViewExpanded());
        device.await(() -> expanded.size() == 1 && Audio597016_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertFalse(refresh.isActionViewExpanded());
        final Playlist playlist = Audio597016_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(4, ScreenStartTest.rows(screen).size());
        final JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(screen.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
        // Before the refresh the stored time lay at least 60 s in the past, so a value newer than
        // now minus 30 s shows the file was written again.
        assertTrue(saved.getLong("timestamp") > System.currentTimeMillis() - 30000L);
    }

    @Test
    public void aStalePlaylistIsNotLoadedAndTheScreenExpandsIt() throws Exception {
        final ActivityController<Audio597016> first = Robolectric.buildActivity(Audio597016.class).setup();
        device.await(() -> Audio597016_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        first.pause().stop().destroy();
        device.await(() -> Audio597016_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        // Moves the save back one day plus one minute, 86,460,000 ms. The ageing comes after the
        // last SAVED wait, so the edited timestamp is the one on disk when the next screen starts,
        // which reports STALE and then expands once.
        age(86400000L + 60000L);
        // Listening on the application context catches broadcasts sent while the next screen is
        // starting.
        final List<Intent> notLoaded = listen(device.app, PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        final List<Intent> expanded = listen(device.app, PREFIX + "broadcast.PLAYLIST_EXPANDED");

        ScreenStartTest.start(device);

        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(1, expanded.size());
    }

    @Test
    public void theAgeLimitAppliesOnlyWhenPositive() throws Exception {
        // A one-item playlist with an ASSET track, saved directly through Playlist.Store rather
        // than through the manager.
        final Playlist playlist = new Playlist.Expander("p", "P")
                .expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" })
                .build();
        new Playlist.Store(playlist).save(device.app, FILE);
        // Puts the timestamp one minute in the future.
        age(-60000L);
        final List<Intent> notLoaded = listen(device.app, PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        final List<Intent> loaded = listen(device.app, PREFIX + "broadcast.PLAYLIST_LOADED");

        // A bare LOAD request carrying only the file name refuses the future-dated file as STALE,
        // while the request built by createLoadIntent loads it as FRESH.
        send(request("LOAD").putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME", FILE));
        device.await(() -> notLoaded.size() == 1);
        send(Audio597016_PlaylistManager.createLoadIntent(device.app, FILE));
        device.await(() -> loaded.size() == 1);

        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.FRESH, Audio597016_PlaylistManager.getCurrentPlaylist().loadState);
        assertEquals("A", Audio597016_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void cancelEndsALoadOrAnExpandWithoutAPlaylist() {
        final List<Intent> errors = listen(device.app, PREFIX + "broadcast.ERROR");
        final List<Intent> loaded = listen(device.app, PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        final List<Intent> expanded = listen(device.app, PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // Gives the manager a current playlist before the cancel is sent.
        Audio597016_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("p", "P").build());

        // A single CANCEL ends both the LOAD and the later EXPAND. Each yields an ERROR broadcast
        // with its own cancelled status, and no PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcast
        // follows.
        send(request("CANCEL"));
        send(request("LOAD").putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME", FILE));
        device.await(() -> errors.size() == 1);
        // The four extras name the string arrays in the app's resources that hold the track files,
        // titles, descriptions and types.
        send(request("EXPAND")
                .putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597016_track_files)
                .putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597016_track_titles)
                .putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597016_track_descriptions)
                .putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597016_track_types));
        // Waits for at least two errors, then checks the first two in order.
        device.await(() -> errors.size() >= 2);

        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA_STATUS));
        assertTrue(loaded.isEmpty());
        assertTrue(expanded.isEmpty());
    }

    @Test
    public void aSaveWithNothingLoadedEndsInError() {
        final List<Intent> errors = listen(device.app, PREFIX + "broadcast.ERROR");

        // With no playlist loaded, the save fails with ERROR_SAVING and leaves no file behind.
        send(request("SAVE").putExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME", FILE));

        device.await(() -> errors.size() == 1);
        assertEquals("ERROR_SAVING", errors.get(0).getStringExtra(EXTRA_STATUS));
        assertFalse(new File(device.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void comingBackExpandsAfterAnExpandAndLoadsAfterASave() {
        final ActivityController<Audio597016> controller = Robolectric.buildActivity(Audio597016.class).setup();
        final Audio597016 screen = controller.get();
        device.await(() -> Audio597016_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

        // After a stop with the status SAVED, restarting the screen starts a LOAD request.
        controller.pause().stop();
        device.await(() -> Audio597016_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        controller.restart();
        assertEquals(PREFIX + "action.LOAD", shadowOf(device.app).getNextStartedService().getAction());

        device.await(() -> Audio597016_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        controller.pause().stop();
        // Writing EXPANDED under STATUS in the manager's preferences makes the next restart send
        // EXPAND instead. The started services are cleared first, so only the request from this
        // restart is read.
        screen.getSharedPreferences("com.sampledev.songs.ikhits.Audio597016.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDED").commit();
        shadowOf(device.app).clearStartedServices();
        controller.restart();
        assertEquals(PREFIX + "action.EXPAND", shadowOf(device.app).getNextStartedService().getAction());
    }
}
