/*
 * Declares what clients may ask of the audio cache: queueing or starting a download from an
 * address, deleting an entry, finding an entry's file path and name, and reading or updating a
 * CacheItem's downloaded flag, status and progress by key.
 */
package com.zalrefen.songs.ikhits;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients.
 */
public interface CacheOperations {
    String getCachePath();

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isItemCached(String key);

    boolean isItemStored(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemFlag(String key, boolean isDownloaded);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemStatusAndProgress(String key, int progress, CacheItem.Status status);

    void setItemProgress(String key, int progress);
}
