package com.zalrefen.songs.ikhits;

/**
 * What a track's file or stream server tells of it.
 */
public class TrackMetadata {

    /**
     * A single object is shared by every empty() call, so a change to its public fields shows for
     * all of them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /** The one object that stands for no metadata. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        // Never null, even when streamTitle has been set to null.
        return streamTitle != null ? streamTitle : "";
    }
}
