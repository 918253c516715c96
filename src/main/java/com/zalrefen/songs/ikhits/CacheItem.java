package com.zalrefen.songs.ikhits;

/**
 * One entry of an audio cache map: what is known of one track's download.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts as NONE, not downloaded, with an empty file name.
     */
    public Status status = Status.NONE;
    /** True once the file is downloaded into the cache folder. */
    public boolean local;
    /** Name of the file in the cache folder. */
    public String fileName = "";
    public int progress;
    /** Resume position in milliseconds. */
    public int bookmarkPosition;

    /**
     * Each call returns a fresh instance, so a caller can change it without touching any other
     * item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
