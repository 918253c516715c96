/*
 * Drives the shuffle and repeat controls of the Audio597016 screen through its indicator buttons
 * and toolbar menu, then checks the toasts, icons and tints they show against the modes held by
 * the current Playlist and by the AudioService. Each test builds its own Device, starts the screen
 * with ScreenStartTest.start so the four rows are present, and takes the AudioService from that
 * Device.
 */
package com.zalrefen.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayModesTest {

    private final Device device = new Device();
    private final Audio597016 screen = ScreenStartTest.start(device);
    private final AudioService service = device.service(AudioService.class);

    private ImageButton button(int id) {
        return screen.findViewById(id);
    }

    /**
     * Returns the resource id that Robolectric's shadow records for the button's drawable, so an
     * icon change can be compared against drawable ids.
     */
    private int icon(int id) {
        return shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        button(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // A colour filter equal to the play button's means the indicator is drawn as active, and
        // once shuffle is off the same comparison must differ.
        assertEquals(button(R.id.play).getColorFilter(), button(R.id.indicator_shuffle).getColorFilter());
        final Playlist playlist = Audio597016_PlaylistManager.getCurrentPlaylist();
        // Copies the play order before anything plays. Sorted, it must be 0 to 3, so shuffling
        // yields a permutation of the four rows.
        final List<Integer> order = new ArrayList<>(playlist.playOrder);
        assertEquals(List.of(0, 1, 2, 3), order.stream().sorted().toList());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(order.get(0)).performClick();
        device.await(service::isPlaying);
        button(R.id.next).performClick();
        device.await(() -> service.isPlaying() && playlist.isCurrentIndex(order.get(1)));

        button(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(button(R.id.play).getColorFilter(), button(R.id.indicator_shuffle).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Successive clicks on repeat cycle from off to one track, to all tracks and back to off.
        button(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        final int current = playlist.getCurrentIndex();
        // Playing 10 ms past the track length ends the track. With ONE_TRACK the same index plays
        // again from the start, which the position under one second shows.
        device.play(Duration.ofMillis(Device.TRACK_MILLIS + 10));
        device.await(() -> service.isPlaying() && playlist.isCurrentIndex(current) && service.getCurrentPosition() < 1000);

        button(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(button(R.id.play).getColorFilter(), button(R.id.indicator_repeat).getColorFilter());
        button(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void theMenuSetsTheModesWhichComeBackAfterARestart() {
        // performIdentifierAction runs each item as a tap would. onPrepareOptionsMenu is called by
        // hand so the checked marks are refreshed from the current modes before they are read.
        menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // Switching to single repeat and then back to all leaves ALL_TRACKS as the last choice,
        // which is the one the restart must restore.
        menu().performIdentifierAction(R.id.repeat_mode_single, 0);
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        menu().performIdentifierAction(R.id.repeat_mode_all, 0);

        // Starts a second screen on the same Device. The modes must come back both in the playlist
        // it gets and in the service.
        final Audio597016 restarted = ScreenStartTest.start(device);

        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageButton) restarted.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        final Playlist playlist = Audio597016_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        // With nothing played yet, asking for the current track only shows a toast.
        menu().performIdentifierAction(R.id.goto_current_track, 0);

        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
