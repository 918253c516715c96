/*
 * Holds the helpers the other screen tests share and checks how the Audio597016 screen starts.
 * start builds the activity and waits for four rows, rows reads the row texts with the current one
 * marked, text reads a TextView, and listen collects local broadcasts. The tests cover a first
 * start that expands and saves the track arrays, a later start that loads the saved file, a LOAD
 * request with no file name, and leaving before the services have answered.
 */
package com.zalrefen.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * The common start of the manager's action and broadcast names, completed with "action." or
     * "broadcast." and a name.
     */
    static final String PREFIX = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.";

    private final Device device = new Device();

    static Audio597016 start(Device device) {
        final Audio597016 screen = Robolectric.buildActivity(Audio597016.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Waiting for four children lets callers tap any of the four rows straight away.
        device.await(() -> list.getChildCount() == 4);
        return screen;
    }

    /** The rows as drawn in the next frame, ">" marking the current track. */
    static List<String> rows(Audio597016 screen) {
        // Running the main looper 20 ms ahead lets queued selection and layout changes reach the
        // rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        final RecyclerView list = screen.findViewById(R.id.recycler);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView row = (TextView) list.getChildAt(i);
            // Each row is read as a TextView, and a selected row gets the ">" prefix, for example
            // ">Evening Tune".
            rows.add((row.isSelected() ? ">" : "") + row.getText());
        }
        return rows;
    }

    static String text(Audio597016 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Collects the local broadcasts of the action. */
    static List<Intent> listen(Context context, String action) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(action);
        // An IntentFilter matches only if every category on the intent is in the filter. Adding
        // DEFAULT lets broadcasts that carry that category through, as well as those that carry
        // none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the rest of the test and appends each match to the
        // returned list, which the caller polls.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() {
        final Audio597016 screen = start(device);

        assertEquals(List.of("Morning Tune", "Evening Tune", "Web Song", "Live Radio"), rows(screen));
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        assertEquals("No track playing", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        final Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh));
        // The status reaches SAVED after the screen is already showing, so the file check waits
        // for it first.
        device.await(() -> Audio597016_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(new File(screen.getFilesDir(), "Audio597016_playlist.json").exists());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        final ActivityController<Audio597016> first = Robolectric.buildActivity(Audio597016.class).setup();
        device.await(() -> Audio597016_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        first.pause().stop().destroy();
        device.await(() -> Audio597016_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        // The listeners are registered before the second start so its result is caught. Exactly
        // one load and no expand show that the saved file was used.
        final List<Intent> loaded = listen(first.get(), PREFIX + "broadcast.PLAYLIST_LOADED");
        final List<Intent> expanded = listen(first.get(), PREFIX + "broadcast.PLAYLIST_EXPANDED");

        final Audio597016 screen = start(device);

        assertEquals(1, loaded.size());
        assertEquals(0, expanded.size());
        assertEquals(List.of("Morning Tune", "Evening Tune", "Web Song", "Live Radio"), rows(screen));
    }

    @Test
    public void loadWithoutFileNameEndsInErrorAndTheScreenStaysUsable() {
        final Audio597016 screen = start(device);
        final List<Intent> errors = listen(screen, PREFIX + "broadcast.ERROR");

        // A LOAD request with no file name extra fails with ERROR_LOADING.
        screen.startService(new Intent(PREFIX + "action.LOAD",
                null, screen, Audio597016_PlaylistManager.class));
        device.await(() -> !errors.isEmpty());

        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra("com.sampledev.songs.ikhits.PlaylistManager.extra.STATUS"));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The failed load leaves the current playlist usable: tapping the first row still plays,
        // and all four rows remain.
        device.await(() -> device.service(AudioService.class).isPlaying());
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void leavingBeforeTheServicesAnswerLetsThemGoAndComingBackBindsAgain() {
        // Only create and start are called, with no wait, so the services have not answered when
        // the screen stops.
        final ActivityController<Audio597016> screen = Robolectric.buildActivity(Audio597016.class).create().start();

        screen.stop();
        // Stopping leaves no bound connections, and starting again makes two new bindings.
        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
        screen.start();
        assertEquals(2, shadowOf(device.app).getBoundServiceConnections().size());
    }
}
