package com.zalrefen.songs.ikhits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to the listener, unless cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Only reached when the task was not cancelled, and always on the main thread.
        listener.onMetadataLoaded(metadata);
    }

    /**
     * The embedded title of the retriever's file, or TrackMetadata.empty() when it has none.
     */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever) {
        // The retriever is always released, so the caller must not use it after this call.
        try {
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A missing or empty title both give the empty metadata.
            if (title == null || title.length() == 0) {
                return TrackMetadata.empty();
            }
            final TrackMetadata metadata = new TrackMetadata();
            metadata.streamTitle = title;
            return metadata;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
