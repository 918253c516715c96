/*
 * Opens the first descriptor argument with MediaMetadataRetriever and returns readTitle's result.
 * Any exception, including one from a missing argument, gives TrackMetadata.empty().
 */
package com.zalrefen.songs.ikhits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title of a bundled asset.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Try-with-resources closes the descriptor whether or not reading succeeds.
        try (AssetFileDescriptor file = files[0]) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTitle(retriever);
        } catch (Exception e) {
            return TrackMetadata.empty();
        }
    }
}
