/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. It takes the named map from
 * AudioCacheService's collection, else loads it from its file, else starts an empty one. It then
 * marks the key's record as a stored download at the given path and writes the map back. The
 * outcome goes out as SAVED or ERROR together with all of the request's extras.
 */
package com.zalrefen.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and broadcasts SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.zalrefen.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCASTS = "com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.";
    static final String SAVED = BROADCASTS + "SAVED";
    static final String ERROR = BROADCASTS + "ERROR";
    private static final String EXTRAS = "com.zalrefen.songs.ikhits.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is ignored and nothing is broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRAS + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRAS + "KEY");
        String result = ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record goes into a fresh map with the
                    // current cache size, and save creates the file.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // setPath keeps only the file name; with local set to true and a non-empty name,
            // isStored is then true for the key.
            map.setPath(key, intent.getStringExtra(EXTRAS + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A map taken from the collection is changed in place, so the record is current there
            // as well as on disk.
            map.save(this, fileName);
            result = SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every request extra, key and path included, so the broadcast names the
        // download it recorded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
