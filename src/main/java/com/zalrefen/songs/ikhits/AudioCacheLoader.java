/*
 * Loads one named cache file on the IntentService worker thread and stores the map in
 * AudioCacheService's collection. It reports the outcome as a local broadcast carrying the file
 * name. The request's merge-and-delete flag goes back unchanged, defaulting to false, so the
 * receiver decides what follows.
 */
package com.zalrefen.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into AudioCacheService's collection and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR, passing back whether the file is to be merged and deleted.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCASTS = "com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.";
    static final String LOADED = BROADCASTS + "LOADED";
    static final String FILE_NOT_FOUND = BROADCASTS + "FILE_NOT_FOUND";
    static final String ERROR = BROADCASTS + "ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.zalrefen.songs.ikhits.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // The map gets the service's current cache size as capacity, so the oldest records
            // beyond it are dropped while loading, and the downloaded files of dropped local
            // records are deleted.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName, AudioCacheService.getCacheSize()));
            result = LOADED;
        } catch (FileNotFoundException e) {
            result = FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
