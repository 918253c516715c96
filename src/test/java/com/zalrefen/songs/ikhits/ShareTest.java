/*
 * Checks the text the screen sends in an ACTION_SEND intent, both from the toolbar share action
 * and from a row's context menu. Each test reads that intent from the Robolectric shadow of the
 * screen. The device is created first because the screen is started on it and the audio service is
 * taken from it, so the service's playback state can be awaited. Tests change playlist items
 * directly through the current playlist before sharing, so the shared text picks up those field
 * values.
 */
package com.zalrefen.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Device device = new Device();
    private final Audio597016 screen = ScreenStartTest.start(device);
    private final AudioService service = device.service(AudioService.class);

    /**
     * Consumes the next started activity, so each share must be read exactly once and in order; it
     * fails if the started intent is not a send.
     */
    private String sharedText() {
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void shareFromToolbar() {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
    }

    /** Opens the row's context menu as a long press does, and picks the item of the group. */
    static void pick(Audio597016 screen, int row, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Selects the first item whose group matches and ignores item ids; the selection goes to
        // the screen as if the user had chosen it.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No item of group " + group);
    }

    @Test
    public void theToolbarSharesWhatIsPlayingOrTheScreen() {
        // Nothing has played yet, so the share names only the app and no track.
        shareFromToolbar();
        assertEquals("Listening to Songs", sharedText());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Playback starts asynchronously, so the share waits until the service reports playing.
        device.await(service::isPlaying);
        shareFromToolbar();
        assertEquals("Listening to Web Song http://localhost:18431/track3.mp3", sharedText());

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        device.await(service::isStopped);
        // Even after stopping, the toolbar still shares the third track, and the year set here
        // appears in parentheses after its title.
        Audio597016_PlaylistManager.getCurrentPlaylist().getItem(2).year = "1999";
        shareFromToolbar();
        assertEquals("Listening to Web Song (1999) http://localhost:18431/track3.mp3", sharedText());
    }

    @Test
    public void aTracksShareNamesItsDetailsAndOnlyAWebAddress() {
        final Playlist playlist = Audio597016_PlaylistManager.getCurrentPlaylist();
        playlist.getItem(0).album = "Dawn";
        playlist.getItem(0).artist = "Band";
        playlist.getItem(0).year = "2001";
        playlist.getItem(3).artist = "DJ";

        // The expected text lists album, artist and year in parentheses separated by commas, with
        // no address; row 3 has only an artist set and keeps its http address.
        pick(screen, 0, 4);
        assertEquals("Listening to Morning Tune (Dawn, Band, 2001)", sharedText());
        pick(screen, 3, 4);
        assertEquals("Listening to Live Radio (DJ) http://localhost:18432/stream", sharedText());
    }

    @Test
    public void sharingAnIndexWithoutATrackShowsAnError() {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);

        // This item is built outside any row's context menu, so no track is tied to the selection
        // and the screen shows an error toast instead of sharing.
        screen.onContextItemSelected(menu.add(4, 9, 0, "Share"));

        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
