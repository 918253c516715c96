/*
 * Plays the screen's tracks through row taps, the play, pause, next and previous buttons, the seek
 * bar and the toolbar Stop item, then checks the AudioService state, the STATE_CHANGED broadcasts
 * and the controls the screen shows in response. It also covers the automatic advance at a track's
 * end, skipping while the service holds another playlist, and a source that fails to open.
 */
package com.zalrefen.songs.ikhits;

import static com.zalrefen.songs.ikhits.ScreenStartTest.listen;
import static com.zalrefen.songs.ikhits.ScreenStartTest.rows;
import static com.zalrefen.songs.ikhits.ScreenStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Device device = new Device();
    private final Audio597016 screen = ScreenStartTest.start(device);
    private final AudioService service = device.service(AudioService.class);

    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Only View.VISIBLE counts as showing; INVISIBLE and GONE both count as hidden.
     */
    private boolean showing(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the state text from each broadcast in arrival order, giving null for a broadcast that
     * lacks that extra.
     */
    private List<String> states(List<Intent> broadcasts) {
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            states.add(intent.getStringExtra("com.sampledev.songs.ikhits.extra.STATE"));
        }
        return states;
    }

    @Test
    public void tapPlaysATrackAndTheControlsFollow() {
        // Listening starts before the tap so that both the Preparing and the Playing broadcasts
        // are caught.
        final List<Intent> changes = listen(screen, "com.sampledev.songs.ikhits.broadcast.STATE_CHANGED");

        tap(1);
        device.await(service::isPlaying);

        assertEquals(List.of("Preparing", "Playing"), states(changes));
        assertEquals("Evening Tune", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertTrue(showing(R.id.pause) && !showing(R.id.play));
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's range is the track length in milliseconds, the same length the total time
        // shows as 2:05.
        assertEquals(Device.TRACK_MILLIS, seekBar.getMax());
        // Only the row of the playing track carries the ">" mark.
        assertEquals(List.of("Morning Tune", ">Evening Tune", "Web Song", "Live Radio"), rows(screen));

        device.play(Duration.ofSeconds(3));
        click(R.id.pause);
        device.await(service::isPaused);
        assertTrue(showing(R.id.play) && !showing(R.id.pause));
        // Letting 600 ms pass while paused leaves the current time hidden.
        device.play(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        final int pausedAt = service.getCurrentPosition();

        click(R.id.play);
        device.await(service::isPlaying);
        // Resuming continues from where pause left off, to within half a second.
        assertTrue(service.getCurrentPosition() >= pausedAt && service.getCurrentPosition() < pausedAt + 500);
        assertEquals("Evening Tune", service.getCurrentItem().title);

        click(R.id.next);
        device.await(() -> service.isPlaying() && "Web Song".equals(service.getCurrentItem().title));
        click(R.id.prev);
        device.await(() -> service.isPlaying() && "Evening Tune".equals(service.getCurrentItem().title));

        // Calling the listener with fromUser true acts as a user drag to 61000 ms. The service
        // seeks there, and the current time reads 1:01, which is 61 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        device.await(() -> service.getCurrentPosition() >= 61000);
        assertTrue(service.getCurrentPosition() < 62000);
        assertEquals("1:01", text(screen, R.id.time_current));

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        // Stop resets the time to 0:00, empties the title and shows the play button again.
        device.await(service::isStopped);
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(showing(R.id.play));
    }

    @Test
    public void withNothingOfOursPlayingNextAndPreviousOnlyMoveTheMark() {
        // Gives the service a different playlist built without expanding any tracks, so none of
        // the screen's own tracks are playing.
        service.setPlaylist(new Playlist.Expander("another", "Another").build());

        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);

        // Next, next and previous only move the mark, which ends on the first row while the
        // service stays stopped.
        assertEquals(List.of(">Morning Tune", "Evening Tune", "Web Song", "Live Radio"), rows(screen));
        device.await(() -> true);
        assertTrue(service.isStopped());
    }

    @Test
    public void anEndedTrackIsFollowedByTheNextUntilTheLast() {
        tap(2);
        device.await(service::isPlaying);

        // Each play of 10 ms past the track length ends the current track. Web Song gives way to
        // Live Radio, and after that last row playback stops with the mark left on it.
        device.play(Duration.ofMillis(Device.TRACK_MILLIS + 10));
        device.await(() -> service.isPlaying() && "Live Radio".equals(service.getCurrentItem().title));
        device.play(Duration.ofMillis(Device.TRACK_MILLIS + 10));
        device.await(service::isStopped);
        assertEquals(">Live Radio", rows(screen).get(3));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheServiceError() {
        // Registers an IOException for this data source, so preparing the Web Song row fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18431/track3.mp3"), new IOException("refused"));
        final List<Intent> errors = listen(screen, "com.sampledev.songs.ikhits.broadcast.ERROR");

        tap(2);
        device.await(() -> errors.size() == 1);

        assertTrue(service.isStopped());
        // The failure arrives as a single ERROR broadcast, and the title names the track that
        // could not play.
        assertEquals("Unable to play Web Song", text(screen, R.id.track_title));
    }
}
