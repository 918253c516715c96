/*
 * Checks the track info dialog opened from context menu group 6: a progress dialog appears first,
 * then an AlertDialog whose text views are filled from the track's own fields, from embedded
 * metadata supplied by the shadow MediaMetadataRetriever, or from a status page fetched over HTTP
 * for the live stream. For the live stream a local HttpServer on the loopback address answers at
 * /7.html, serveStatus points playlist item 3 at its port, and stopServer shuts it after each
 * test. Because the fetch finishes asynchronously, screen and infoDialog poll the device for the
 * state they need. The last test calls the status page parser directly.
 */
package com.zalrefen.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The expected dialog text shows how fields map: the second field, 1, gives "Server is
     * online"; 5, 10, 100, 4 and 128 become listeners, peak, maximum, unique listeners and
     * bitrate; everything after the sixth comma is the title, so its own comma survives.
     */
    private static final String STATUS_PAGE = "<html><body>5,1,10,100,4,128,Song, with a comma</body></html>";

    private final Device device = new Device();
    /**
     * setup drives the activity through create, start and resume; the same controller later
     * recreates it.
     */
    private final ActivityController<Audio597016> controller = Robolectric.buildActivity(Audio597016.class).setup();
    private HttpServer server;

    private Audio597016 screen() {
        // Polls until the stored playlist status reads SAVED before the rows are used.
        device.await(() -> Audio597016_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED);
        ScreenStartTest.rows(controller.get());
        return controller.get();
    }

    /** Serves the status page on the loopback address after the delay, and points the live stream at it. */
    private void serveStatus(long delayMillis) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the server address
        // and passed to liveStreamAt; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // The delay gives the cancellation test time to cancel before any response
                // arrives; an interrupt is passed on by restoring the flag.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The content length passed to sendResponseHeaders must be a byte count, so it comes
            // from the encoded array rather than from the string.
            final byte[] page = STATUS_PAGE.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        liveStreamAt(server.getAddress().getPort());
    }

    private static void liveStreamAt(int port) {
        // Only item 3's uri changes; the server answers just /7.html, so the status request
        // reaches it through the stream's host and port, not its /stream path.
        Audio597016_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "http://127.0.0.1:" + port + "/stream";
    }

    @After
    public void stopServer() {
        // Tests that never call serveStatus leave server null.
        if (server != null) {
            server.stop(0);
        }
    }

    private AlertDialog infoDialog() {
        // Both checks are needed because the progress dialog is the latest dialog until the info
        // dialog replaces it.
        device.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        final TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE yields null, so tests can assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTitleAndDescriptionAfterTheProgressDialog() {
        final Audio597016 screen = screen();

        ShareTest.pick(screen, 0, 6);

        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        final AlertDialog info = infoDialog();
        assertEquals("Morning Tune", field(info, R.id.title_text));
        assertEquals("A short tune bundled with the app.", field(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_line).getVisibility());
    }

    @Test
    public void aWebFileShowsItsEmbeddedTitle() {
        final Audio597016 screen = screen();
        // The metadata is keyed by the exact URI of row 2, so the retriever returns this title
        // only for that track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18431/track3.mp3"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded");

        ShareTest.pick(screen, 2, 6);

        // The track's own title and the embedded title are joined by a blank line.
        assertEquals("Web Song\n\nEmbedded", field(infoDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusAndSurvivesRecreation() throws IOException {
        final Audio597016 screen = screen();
        serveStatus(0);

        ShareTest.pick(screen, 3, 6);

        AlertDialog info = infoDialog();
        assertEquals("Live Radio\n\nSong, with a comma", field(info, R.id.title_text));
        final String status = "Server is online\nListeners: 5 (4 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps";
        assertEquals(status, field(info, R.id.shoutcast_text));

        // The listener is registered before recreation so that it catches both saves.
        final List<Intent> saved = ScreenStartTest.listen(screen, ScreenStartTest.PREFIX + "broadcast.PLAYLIST_SAVED");
        controller.recreate();
        final Audio597016 recreated = controller.get();
        // The old screen saves the playlist as it stops, the new one reloads it and saves it again;
        // both saves end before the test goes on, so nothing is left running
        device.await(() -> saved.size() == 2);
        assertTrue(recreated.showingTrackInfo);
        // The device shows the saved dialog again; Robolectric's showDialog keeps none to restore
        recreated.showDialog(2);
        info = infoDialog();
        assertEquals(status, field(info, R.id.shoutcast_text));
        assertEquals("Live Radio\n\nSong, with a comma", field(info, R.id.title_text));
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesOnlyWhatTheTrackKnows() throws IOException {
        final Audio597016 screen = screen();
        // Binding and then closing leaves a free port with nothing listening, so the status
        // request is refused and only the track's own fields remain.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            liveStreamAt(closed.getLocalPort());
        }

        ShareTest.pick(screen, 3, 6);

        final AlertDialog info = infoDialog();
        assertEquals("Live Radio", field(info, R.id.title_text));
        assertEquals("A live radio stream.", field(info, R.id.description_text));
        assertEquals(null, field(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        final Audio597016 screen = screen();
        // With a 300 ms delay, the response cannot arrive before the cancel.
        serveStatus(300);
        ShareTest.pick(screen, 3, 6);
        final Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        // Sleeping past the delay gives an uncancelled fetch time to finish before the device is
        // awaited once more.
        Thread.sleep(600);
        device.await(() -> true);

        // The progress dialog is still the latest dialog and is hidden, so no info dialog followed
        // the cancelled fetch.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void aStatusPageIsParsedAndAnythingElseRefused() {
        // The body tags are stripped and the HTML entity decoded, giving "A & B".
        final TrackMetadata metadata = ShoutcastMetadataTask.parse("<body>1,0,2,3,4,64,A &amp; B</body>");
        assertEquals(0, metadata.serverStatus);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals("A & B", metadata.getStreamTitle());

        // The first page has no numeric fields at all, and the second has a non-number in the
        // unique-listeners position.
        for (String page : new String[] { "<html>Not found</html>", "1,1,2,3,x,64,Song" }) {
            try {
                ShoutcastMetadataTask.parse(page);
                throw new AssertionError("Parsed " + page);
            } catch (IllegalArgumentException expected) {
                // a NumberFormatException is one too
            }
        }
    }
}
