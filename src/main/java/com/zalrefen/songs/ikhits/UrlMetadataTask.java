/*
 * Opens the first given address with a MediaMetadataRetriever, using no extra request headers, and
 * hands the retriever to the inherited readTitle. Any RuntimeException yields the shared empty
 * TrackMetadata instead.
 */
package com.zalrefen.songs.ikhits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a web file.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        }
    }
}
