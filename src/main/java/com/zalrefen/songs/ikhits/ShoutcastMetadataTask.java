package com.zalrefen.songs.ikhits;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status line from its /7.html page: current listeners, server
 * status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends the stream itself to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and reading. A timeout is an IOException and gives
            // empty metadata.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                // Stops early once cancelled, and parsing then sees only what had arrived.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            // ISO-8859-1 maps every byte to a character, so decoding never fails.
            return parse(page.toString("ISO-8859-1"));
        } catch (IOException | RuntimeException e) {
            // Any failure, including a page that is not a status line, gives the shared empty
            // metadata.
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Throws NumberFormatException or IllegalArgumentException for a page that is no status line.
     */
    static TrackMetadata parse(String page) {
        // fromHtml removes the page's tags. The limit of 7 keeps commas inside the title, e.g.
        // "1,1,5,100,3,128,A, B" gives the title "A, B".
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + page);
        }
        final TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}
