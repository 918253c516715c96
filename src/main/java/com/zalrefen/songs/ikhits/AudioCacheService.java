package com.zalrefen.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point for caching audio files. Holds the current AudioCacheMap and the static collection
 * of maps keyed by cache file name. Saving and loading of maps are delegated to AudioCacheSaver
 * and AudioCacheLoader, which report back through local broadcasts picked up by the receivers
 * below. Downloads are delegated to FileDownloader.
 */
public class AudioCacheService extends Service implements CacheOperations {
	//
	// AudioCacheService is the main entry point for caching operations on audio
	// files. It holds an AudioCacheMap object which keeps track of items that
	// have been cached.
	//
	// AudioCacheService sends commands to AudioCacheSaver and AudioCacheLoader
	// services via intents to request saving and loading of the AudioCacheMap
	// to/from a serialized file. It also manages the download workflow for cached
	// items and keeps track of progress for those items.
	//
	// AudioCacheService provides methods for accessing and manipulating cache
	// items as well as checking download status - see CacheOperations.
	//
	private static final String AUDIO_ACTIONS = "com.zalrefen.songs.ikhits.AudioCache.action.";
	public static final String START = AUDIO_ACTIONS + "START";
	public static final String SAVE_CACHE = AUDIO_ACTIONS + "SAVE_CACHE";
	public static final String LOAD_CACHE = AUDIO_ACTIONS + "LOAD_CACHE";
	public static final String SET_ITEM = AUDIO_ACTIONS + "SET_ITEM";
	public static final String DOWNLOAD = AUDIO_ACTIONS + "DOWNLOAD";
	public static final String DELETE = AUDIO_ACTIONS + "DELETE";

	private static final String AUDIO_BROADCASTS = "com.zalrefen.songs.ikhits.AudioCache.broadcast.";
	public static final String ALREADY_IN_CACHE = AUDIO_BROADCASTS + "ALREADY_IN_CACHE";
	public static final String STATUS_CHANGE = AUDIO_BROADCASTS + "STATUS_CHANGE";
	public static final String SAVED = AUDIO_BROADCASTS + "SAVED";
	public static final String CANCELLED = AUDIO_BROADCASTS + "CANCELLED";
	public static final String DOWNLOADING = AUDIO_BROADCASTS + "DOWNLOADING";
	public static final String DOWNLOADED = AUDIO_BROADCASTS + "DOWNLOADED";
	public static final String LOADED = AUDIO_BROADCASTS + "LOADED";
	public static final String DELETED = AUDIO_BROADCASTS + "DELETED";
	public static final String ERROR = AUDIO_BROADCASTS + "ERROR";

	private static final String AUDIOCACHE_EXTRA_PREFIX = "com.zalrefen.songs.ikhits.extra.";
	public static final String EXTRA_FROM_URI = AUDIOCACHE_EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = AUDIOCACHE_EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_FILENAME = AUDIOCACHE_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = AUDIOCACHE_EXTRA_PREFIX + "ONLY_IF_CHANGED";
	public static final String EXTRA_ACCEPT_HEADER = AUDIOCACHE_EXTRA_PREFIX + "ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = AUDIOCACHE_EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_FILE = AUDIOCACHE_EXTRA_PREFIX + "FILE";
	public static final String EXTRA_STATUS = AUDIOCACHE_EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PROGRESS_BYTES = AUDIOCACHE_EXTRA_PREFIX + "PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = AUDIOCACHE_EXTRA_PREFIX + "TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = AUDIOCACHE_EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY_INTENT = AUDIOCACHE_EXTRA_PREFIX + "AUTOPLAY_INTENT";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private static final String SERVICE_TAG = "AudioCacheService";
	private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

	/**
	 * The empty string means that no cache file is selected. currentFileName names the file whose
	 * map is held in cacheMap.
	 */
	String currentFileName = "";
	/**
	 * Name of the file the loader is working on. Results for any other name are ignored, and the
	 * empty string means nothing is loading.
	 */
	private String loadingFileName;
	/**
	 * Name of the file the saver is working on. The empty string means nothing is saving, and only
	 * results for this name are acted on.
	 */
	private String savingFileName;
	/**
	 * A file to load once the running save ends, whether it is saved, cancelled or fails. The
	 * empty string means nothing is waiting.
	 */
	private String pendingSaveFileName = "";

	// internal callbacks for AudioCacheMap

	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
    /**
     * Static, so the saver and loader can reach a map by file name without holding a reference to
     * this service. Entries outlive a single instance of the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Keys of downloads this service started or took over. It is kept null rather than empty once
     * the last key is removed, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
	/**
	 * Counts calls that raised the foreground notification, and downloads started elsewhere that
	 * this service follows. Each finished, cancelled or failed download decrements it, and at
	 * zero the cache is saved and the notification is removed.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime and lastSaveTime are wall-clock milliseconds. A change is unsaved while
	 * lastChangeTime is later than lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	// When the running save started: changes after it are not in the saved file
	private long saveStartTime;

	private StatusListener statusListener;

	/**
	 * Handles the results of AudioCacheLoader. A result flagged MERGE_AND_DELETE folds another
	 * cache file into the current map. Any other LOADED result only counts when it is for
	 * currentFileName; for another file it only ends that load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one, then delete its file
						if (null != filename && filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (null != loadedMap) {
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = cacheItemListener;
								if (loadedMap != cacheMap && null != cacheMap) {
									// mergeFrom is called on the loaded map, so the items of
									// the previous current map are folded into it. The loaded
									// map then becomes current.
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap; // switch to use the merged map of cache items
								// The merged map is stored under currentFileName, not under
								// the merged file's name. This lets a later save write the
								// combined items to the current file.
								putCacheMap(currentFileName, cacheMap); // note we must save the merged map back
								// delete the merged file if it exists
								File file = getFileStreamPath(filename);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override public void onDeleted(boolean success) {
											// nothing to do once the merged file is gone
										}
									}).execute(filePath);
								}
								// mark the file not found so it isn't merged again
								markNotFound(AudioCacheService.this, filename);
								// and remove it from the global cache maps and notify the listeners
								if (filename != null && filename.length() > 0) {
									// Drops the merged file's own entry. Only the current name now
									// refers to the merged map.
									if (cacheMaps != null) cacheMaps.remove(filename);
								}
								// Marks the merge as an unsaved change, so the next
								// saveCurrentCache writes it out.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}

					} else if (filename.equals(currentFileName)) {
						// Load from main cache store
						setCurrentCache(filename, true);
						// A load that was waiting for this file is no longer needed, because the
						// file has just been loaded.
						if (filename.equals(pendingSaveFileName)) pendingSaveFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					} else if (filename.equals(loadingFileName)) {
						// Another file's map is now held for a later switch; it may be loaded again
						loadingFileName = "";
					}
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing merge file is only recorded as not found. No error is broadcast,
					// since the current load is unaffected.
					markNotFound(AudioCacheService.this, filename);
				} else if (null != filename && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.MERGE_AND_DELETE", false);
				// Errors on merge loads are dropped silently. Only the tracked main load reports
				// an error.
				if (!mergeAndDelete) {
					if (null != filename && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	// Broadcast receiver for results of the saver service
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFileName)) {
					// Set only on a successful save. A cancelled or failed save leaves the changes
					// counted as unsaved, as does a change made while the file was being written.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFileName = "";
					if (null != pendingSaveFileName && pendingSaveFileName.length() > 0) {
						startLoading(pendingSaveFileName);
						pendingSaveFileName = "";
					}
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (null != pendingSaveFileName && pendingSaveFileName.length() > 0) {
						startLoading(pendingSaveFileName);
						pendingSaveFileName = "";
					}
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (null != pendingSaveFileName && pendingSaveFileName.length() > 0) {
						startLoading(pendingSaveFileName);
						pendingSaveFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast is handled when it names the current cache
	 * file, or when its uri is already in the current map. Downloads for other cache files are
	 * passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.zalrefen.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = false;
			if (null != filename && filename.equals(currentFileName)) {
				isCurrent = true;
			}
			if ("com.zalrefen.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.containsItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// Downloads started elsewhere are also added to the pending set and
						// counted, so their finish is counted here.
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						if (!isPendingDownload(fromUri)) activeDownloads++;
						addPendingDownload(fromUri);
						AudioCacheService.this.broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// The given file has been newly downloaded:
			// set the downloaded flag and status for the original uri
			if ("com.zalrefen.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.containsItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (null != playIntent) {
								try {
									// A cancelled PendingIntent is ignored. The download still
									// counts as done.
									playIntent.send();
								} catch (PendingIntent.CanceledException exc) {
								}
							}
						}
						// Must be read before the key is removed from pendingDownloads below.
						// Otherwise a non-current download would never decrement activeDownloads.
						boolean updateCache = (isCurrent || isPendingDownload(fromUri));
						if (null != pendingDownloads) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath); // broadcast that the download is ready
						if (updateCache) {
							endForegroundNotification();
						}
					}
					// Runs even when the uri was also found in the current map, as long as the
					// broadcast names another cache file.
					if (!isCurrent) {
						// the download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (null != filename && !filename.isEmpty() && null != fromUri && !fromUri.isEmpty() && null != toPath && !toPath.isEmpty()) {
							// The original extras are copied first. The filename, key and path set
							// after them take precedence over any values with the same names.
							Intent updaterIntent = new Intent("com.zalrefen.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (null != intent) {
								updaterIntent.putExtras(intent.getExtras()); // pass on the original extras too
							}
							updaterIntent.putExtra("com.zalrefen.songs.ikhits.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.zalrefen.songs.ikhits.extra.KEY", fromUri);
							updaterIntent.putExtra("com.zalrefen.songs.ikhits.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.zalrefen.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.containsItem(fromUri)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String notificationTitle = "";
						if (null != toPath) {
							// Shows only the last path segment, whether separated by '/' or '\\'.
							// For example, "/data/cache/song.mp3" becomes "song.mp3". A path with
							// no separator is shown whole.
							int i = toPath.lastIndexOf('/');
							if (i < 0) {
								i = toPath.lastIndexOf('\\');
							}
							if (i >= 0) {
								notificationTitle = toPath.substring(i+1);
							} else {
								notificationTitle = toPath;
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(notificationTitle)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.zalrefen.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.containsItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrent || isPendingDownload(fromUri)) {
							if (null != pendingDownloads) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							endForegroundNotification();
						}
					}
				}
			} else if ("com.zalrefen.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.containsItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (null != message && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The message is put in EXTRA_FILE, not EXTRA_ERROR_MESSAGE, so
							// receivers read it from there for this error.
							errorIntent.putExtra(EXTRA_FILE, message);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (isCurrent || isPendingDownload(fromUri)) {
							if (null != pendingDownloads) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							endForegroundNotification();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater for downloads recorded in another cache file. The
	 * counters are only touched for keys still in pendingDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Note: handle replica of above when a download recorded by the updater does finish
				String fromUri = intent.getStringExtra("com.zalrefen.songs.ikhits.extra.KEY");
				if (null != fromUri && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.zalrefen.songs.ikhits.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (null != playIntent) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException exc) {
							}
						}
					}
					if (isPendingDownload(fromUri)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath); // broadcast that the download is ready
						endForegroundNotification();
					} else {
						// Listeners hear about the download even if this service never tracked it.
						broadcastDownloaded(fromUri, toPath); // broadcast that the download is ready
					}
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Note: handle replica of above when a download recorded by the updater does not finish
				String fromUri = intent.getStringExtra("com.zalrefen.songs.ikhits.extra.KEY");
				if (null != fromUri && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						endForegroundNotification();
					}
				}
			} else if ("com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Note: handle replica of above when a download recorded by the updater gives an error
				String fromUri = intent.getStringExtra("com.zalrefen.songs.ikhits.extra.KEY");
				if (null != fromUri && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						endForegroundNotification();
					}
				}
			}
		}
	}
	
	LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call increments the counter, so each call needs a matching endForegroundNotification,
     * made on the download's finish broadcast or when no download starts, to bring it back to zero.
     */
    private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		// Count the download and run as a foreground service
		startForeground(R.id.audio_download_notification, notification);
	}

	// Counts one download as ended, or a request that starts none. Clamped at zero, so extra
	// finish broadcasts cannot push the counter negative.
	private void endForegroundNotification() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache(); // save to disk if changed
			stopForeground(true);
		}
	}

	/**
	 * Built once and reused, so progress updates replace one notification instead of creating new
	 * ones. The channel id must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
	    		.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
                .setShowWhen(false);
		}
		return notificationBuilder;
	}


    private void saveCurrentCache() {
		// Does nothing when no status change has happened since the last successful save.
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	private boolean hasUnsavedChanges() {
		// For example, a change at 1000 ms and a save at 900 ms means there is unsaved work. A
		// save at 1200 ms means there is none.
		return lastChangeTime > lastSaveTime;
	}

	final boolean isPendingDownload(String key) {
		// Check whether the given key is in the pending download set
		return (null != pendingDownloads && null != key && pendingDownloads.contains(key));
	}

	private void addPendingDownload(String key) {
		// Put the given key into the pending download set
		if (null == pendingDownloads) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	/**
	 * Used as the capacity for every AudioCacheMap this service creates.
	 */
	static int getCacheSize() {
		// Maximum number of items held by a cache map
		return 1024;
	}

	/**
	 * When the map is not held yet, an empty map becomes current at once and its items arrive
	 * later through the loader. With merge set, the previous current map's items are folded into a
	 * map that is already held.
	 */
	final void setCurrentCache(String fileName, boolean merge) {
		// Switch to the cache map for the given file name, loading it if it is not held yet
		AudioCacheMap newCache = getCacheMap(fileName);
		if (null == newCache) {
			newCache = new AudioCacheMap(getCacheSize(), mapListener);
			cacheMap = newCache;
			newCache.statusListener = cacheItemListener;
			// We need to add this before loading, which is asynchronous!
			putCacheMap(fileName, newCache);
			startLoading(fileName);
		} else {
			// Cache is already loaded, so just use it...
			// merging in the items of the previous cache if asked to
			newCache.deleteListener = mapListener;
			newCache.statusListener = cacheItemListener;
			if (merge && null != cacheMap && newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFileName = fileName;
	}
	
	/**
	 * An empty or null name is ignored. A null map removes the entry. ConcurrentHashMap is used
	 * because other services read the collection too.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map) {
		// Add the given map to the global collection of cache maps, or remove it if map is null
		if (fileName != null && fileName.length() > 0) {
			if (null == cacheMaps) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (null != cacheMaps) {
				if (null != map) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty or null name, and when no maps have been stored yet.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		// Get the map with the given filename if it exists
		// Otherwise return null
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(fileName);
		}
		return map;	
	}
		
	/**
	 * An empty name is always reported as found. The flag is only ever set by markNotFound.
	 */
	static boolean isNotFound(Context context, String fileName) {
		// Check saved prefs flag to see if the given file is marked as not found
		boolean notFound = false;
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SERVICE_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean(PREFS_NOTFOUND_PREFIX+fileName, false);
			}
		}
		return notFound;
	}
	
	private static void markNotFound(Context context, String fileName) {
		// Set saved prefs flag to indicate that the given file is not found
		if (null != fileName && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SERVICE_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean(PREFS_NOTFOUND_PREFIX+fileName, true);
					prefsEditor.apply();
				}
			}
		}
	}
		
	final void startLoading(String fileName) {
		// A second request for the file already being loaded is ignored, so a single load runs per
		// file name.
		if (null != fileName && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			// We create and start the loader service which then broadcasts back to us
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName; // note that we're already in the process of loading it
			startService(loadIntent);
			
			// A queued load of this same file is dropped, because it is now running.
			if (fileName.equals(pendingSaveFileName)) pendingSaveFileName = ""; // nothing pending any more because now we're loading it
		}
	}
	
	private void startSaving(String fileName, AudioCacheMap savingCache) {
		// Skips the save when the same file is already being saved. The running save's receiver
		// clears savingFileName.
		if (null != fileName && fileName.length() > 0 && null != savingCache && !fileName.equals(savingFileName)) {
			// We create and start the saver service which then broadcasts back to us
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// But we need to make sure that the cache map is in global store so AudioCacheSaver can get to it
			putCacheMap(fileName, savingCache);
			saveIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName; // keep a note that we are currently trying to save it
			saveStartTime = System.currentTimeMillis();
			// Started as a foreground service, so the save can begin while the app is in the
			// background on newer Android versions.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	final void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	final void setBookmarkPosition(String key, int position) {
		// Record the item's resume position in the current map as an unsaved change
		if (null != cacheMap && null != key) {
			cacheMap.setBookmark(key, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		// The fileName has been successfully loaded from cache into our internal cache map
		Intent intent = new Intent();
		intent.setAction(LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		// Broadcast that the given file is in the process of being downloaded
		Intent intent = new Intent();
		intent.setAction(DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		// Broadcast that the given file has been newly downloaded
		// (either by our own service or by any other service)
		Intent intent = new Intent();
		intent.setAction(DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		// Broadcast that loading or saving the given cache file has been cancelled
		Intent intent = new Intent();
		intent.setAction(CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Broadcast that a general error occurred
		// (note that we don't have any extra information about this)
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the item key in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fromUri, String message) {
		// Broadcast that an error occurred for the given item
		// together with an error message
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("WeakerAccess")
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	// Implement CacheOperations
	// -------------------------

	// Get the cache directory
	@Override public final String getCachePath() {
		if (cacheMap != null) 
			return cacheMap.getDirectory();
		else
			return "";
	}

	@Override public final boolean queueDownload(final String fromUri) {
		// Queue a request to download the given fromUri to cache if not already present
		return download(fromUri, false, false, null);
	}
	
	@Override public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
		// Queue a request to download the given fromUri to cache, overwriting it if asked to
		if (isPendingDownload(fromUri)) return true;

		// Always show foreground notification while we wait for audio to be ready
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
			String toPath;
			// Unless overwriting, reuse an existing stored file
			if (!overwrite && cacheMap.isStored(fromUri)) {
				toPath = cacheMap.getPath(fromUri);
				File existingFile = new File(toPath);
				if (existingFile.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					endForegroundNotification();
					return true;
				}
			}
			if (ConnectivityCheck.isConnected()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				File path = new File(cacheMap.getDirectory());
				path.mkdirs();
				// Generate a new download path for the fromUri
				String filename = cacheMap.generatePath(fromUri);
				cacheMap.setPath(fromUri, filename);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				// This is so we can check on the response
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				// And if we want to autoPlay this item
				downloadIntent.putExtra("com.zalrefen.songs.ikhits.extra.AUTOPLAY", autoPlay);
				// And which cache file the download belongs to
				downloadIntent.putExtra("com.zalrefen.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFileName);
				// And when the download was requested
				downloadIntent.putExtra("com.zalrefen.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
				if (null != playIntent) {
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
				}
				downloadIntent.putExtra("com.zalrefen.songs.ikhits.extra.OVERWRITE", false); // we generate new filenames rather than overwriting...
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// An HTML reply, such as an error page, is treated as unacceptable instead of
				// being cached as audio.
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(downloadIntent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		// False is returned when there is no map, the uri is empty, or there is no connection.
		endForegroundNotification();
		return false;
	}
	
	@Override public final boolean deleteItem(final String key) {
		// Delete the item with the given key if possible
		// Requires connectivity or it will not work!
		if (null != cacheMap && null != key && key.length() > 0 && ConnectivityCheck.isConnected() && cacheMap.isStored(key)) {
			final String path = cacheMap.getPath(key);
			if (null != path && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					final AudioCacheMap map = cacheMap;
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override public void onDeleted(boolean success) {
							if (success) {
								// Runs after the file delete task ends, perhaps after onDestroy.
								// It changes the map that held the file.
								map.setFlag(key, false);
								map.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// Nothing to delete but probably the cache was not synced with the disk
					cacheMap.setFlag(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			// True means the delete was accepted, not that it finished. An empty stored path also
			// returns true.
			return true;
		}
		return false;
	}

	@Override public final CacheItem getItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override public final boolean isItemCached(String key) {
		if (cacheMap != null)
			return cacheMap.containsItem(key);
		else
			return false;
	}

	@Override public final boolean isItemStored(String key) {
		if (cacheMap != null)
			return cacheMap.isStored(key);
		else
			return false;
	}

	@Override public final String getItemPath(String key) {
		if (cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}

	@Override public final String getItemName(String key) {
		if (cacheMap != null)
			return cacheMap.getName(key);
		else
			return "";
	}

	@Override public final void setItemFlag(String key, boolean isDownloaded) {
		if (cacheMap != null)
			cacheMap.setFlag(key, isDownloaded);
	}

	@Override public final void setItemStatus(String key, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	@Override public final void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatusAndProgress(key, progress, status);
	}

	@Override public final void setItemProgress(String key, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

    /**
     * Every item status change counts as an unsaved change. It is broadcast locally and passed to
     * statusListener if one is set.
     */
    private StatusListener cacheItemListener = new StatusListener() {
		@Override public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis(); // note when the last change happened
			AudioCacheService.this.broadcastStatusChange(key, status);
			if (null != statusListener) statusListener.onStatusChanged(key, status);
		}
	};

	private void broadcastStatusChange(String fileName, CacheItem.Status status) {
		// The status of the given fileName item has been changed
		Intent intent = new Intent();
		intent.setAction(STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	// intent dispatch
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityCheck.setContext(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
	        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
	    	notificationChannel.enableLights(false);
	    	notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A map left as the shared empty map is replaced, so status changes are never written into
		// the shared map.
		if (null == cacheMap || cacheMap == AudioCacheMap.emptyMap) {
			cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
		}
		cacheMap.statusListener = cacheItemListener;
		// Each receiver is registered only once, even if onCreate runs again while the fields are
		// set.
		if (null == downloaderReceiver) {
	        IntentFilter filter = new IntentFilter("com.zalrefen.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.zalrefen.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.zalrefen.songs.ikhits.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.zalrefen.songs.ikhits.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.zalrefen.songs.ikhits.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (null != downloaderReceiver) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    	}
		if (null == saverReceiver) {
	        IntentFilter filter = new IntentFilter("com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (null != saverReceiver) {
	        	localBroadcastManager.registerReceiver(saverReceiver, filter);
	        	// Clears state only when the receiver is registered, so any save result from
	        	// before is not matched.
	        	savingFileName = "";
	        }
    	}
		if (null == loaderReceiver) {
	        IntentFilter filter = new IntentFilter("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (null != loaderReceiver) {
	        	localBroadcastManager.registerReceiver(loaderReceiver, filter);
	        	loadingFileName = "";
	        }
    	}
		if (null == updaterReceiver) {
	        IntentFilter filter = new IntentFilter("com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
	        filter.addAction("com.zalrefen.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (null != updaterReceiver) localBroadcastManager.registerReceiver(updaterReceiver, filter);
    	}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void onDestroy() {
		if (null != downloaderReceiver) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (null != loaderReceiver) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (null != updaterReceiver) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save happens in the saver service, which reads the map from the static collection.
		// This keeps it safe to drop the reference to the map below.
		saveCurrentCache(); // asynchronously save current cache
		if (null != cacheMap) {
			// The listeners are detached, so the map held in the static collection no longer calls
			// back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true; // returns true if we want to receive a call to onRebind
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// This is called when the user swipes away from the recent app task list
		super.onTaskRemoved(rootIntent);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// The intent and its action are assumed to be non-null.
		if (action.equals(START)) {
			// Nothing explicit to do
		} else if (action.equals(SAVE_CACHE)) {
			// Message to indicate that we should save the cache now
			// with the only-if-changed flag this only happens if we have changes to save
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing file name falls back to the current file. When both are empty, startSaving
			// does nothing.
			if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With the only-if-changed flag, the save is skipped unless hasUnsavedChanges is true.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals(LOAD_CACHE)) {
			// Message to indicate that we should load the cache now
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoading(fileName);
		} else if (SET_ITEM.equals(action)) {
		} else if (DOWNLOAD.equals(action)) {
			// Message to indicate that we should download the given 'from' url
			// and create a cache item once it is downloaded to 'to' path
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.zalrefen.songs.ikhits.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoPlay, playIntent);
		} else if (DELETE.equals(action)) {
			// Message to indicate that we should delete the given 'from' item
			// it will be deleted if it exists as a stored item and we have connectivity
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		// The service is not restarted with a null intent after the system kills it.
		return START_NOT_STICKY;
	}

}
