package com.zalrefen.songs.ikhits;

/**
 * Told of each status change of a cache item.
 */
public interface StatusListener {
    /**
     * Called with the item's key and its new status.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
