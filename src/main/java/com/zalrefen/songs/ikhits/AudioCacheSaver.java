/*
 * Saves one map from AudioCacheService's collection to the app-private file of the same name, on
 * the IntentService worker thread. It then broadcasts SAVED or ERROR with the file name. It also
 * holds the foreground-notification helper that AudioCacheUpdater calls from its own onCreate.
 */
package com.zalrefen.songs.ikhits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a map of AudioCacheService's collection to its file and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCASTS = "com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.";
    static final String SAVED = BROADCASTS + "SAVED";
    static final String ERROR = BROADCASTS + "ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per service instance, before onHandleIntent runs for the first request.
        showForegroundNotification(this);
    }

    /**
     * The cache services started with startForegroundService run in the foreground, in the cache
     * service's notification channel.
     */
    static void showForegroundNotification(Service service) {
        // The saver and the updater both pass the same notification id and the channel id
        // audio_cache.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default: a file name with no map in the collection and a failed write both
        // end in it.
        String result = ERROR;
        if (map != null) {
            try {
                map.save(this, fileName);
                result = SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The broadcast carries only the file name, which is what ties the outcome to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
