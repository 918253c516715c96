/*
 * Checks Playlist on its own, without a screen or a service. It covers how next and previous pick
 * an index under each shuffle and repeat mode, that shuffle produces a permutation, and that
 * Playlist.Store saves and loads a playlist through app files and throws on a file that is missing
 * or cannot be read.
 */
package com.zalrefen.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of the given size with local HTTP file names and titles from "Track 0"
     * onward. Descriptions and types are passed as empty arrays.
     */
    private static Playlist playlist(int size) {
        final String[] files = new String[size];
        final String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.Expander("id", "Name").expand(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void nextFollowsThePlayOrderOnlyWhileShuffled() {
        final Playlist playlist = playlist(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order 2, 1, 0, two manual advances give 2 and then 1, and previous goes back to
        // 2. Once sequential, next from index 1 gives 2, the following index.
        playlist.playOrder = List.of(2, 1, 0);

        assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheLastTrack() {
        final Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);

        // Two tracks, current index 1. With repeat off, an automatic advance past the last track
        // gives -1 and leaves the index at 1. ONE_TRACK replays index 1 on an automatic advance
        // but moves to 0 on a manual one. ALL_TRACKS wraps previous from 0 to 1 and next from 1 to
        // 0. With repeat off again, previous from 0 stays at 0.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(0, playlist.previous());
    }

    @Test
    public void shuffleMakesAPermutationOfAllTracks() {
        final Playlist playlist = playlist(20);

        playlist.shuffle();

        assertEquals(20, playlist.playOrder.size());
        // Twenty distinct values between 0 and 19 in a list of twenty means every index appears
        // exactly once.
        assertEquals(20, playlist.playOrder.stream().distinct().filter(i -> i >= 0 && i < 20).count());
    }

    @Test
    public void theStoreKeepsThePlaylistAndRefusesWhatItCannotRead() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist saved = playlist(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        // Setting one item to ASSET checks that the item type survives the save and load.
        saved.items.get(0).type = AudioItem.Type.ASSET;
        new Playlist.Store(saved).save(context, "p.json");

        final Playlist.Store store = new Playlist.Store();
        store.load(context, "p.json");
        final Playlist loaded = new Playlist(store, context);

        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The loaded playlist has no audio folder but does get an id.
        assertNull(loaded.audioFolder);
        assertNotNull(loaded.id);
        assertThrows(FileNotFoundException.class, () -> new Playlist.Store().load(context, "none.json"));
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Writes an unterminated JSON object, which load must reject with an IOException.
            out.write("{\"timestamp\":".getBytes());
        }
        assertThrows(IOException.class, () -> new Playlist.Store().load(context, "bad.json"));
    }
}
