/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.Store and checks its age. An expand builds a fuller playlist from four string-array
 * resources, using Playlist.Expander on the static current playlist. A save writes the current
 * playlist, or one just expanded, back to a file. Each step records a PlaylistStatus in a field
 * and in shared preferences, so other components can query progress through the static is*
 * methods. Cancel requests are handled in onStartCommand, outside the worker queue, by flagging
 * the service and the live store and expander.
 */
package com.zalrefen.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597016_PlaylistManager extends IntentService {

    /**
     * Also used as the name of the shared preferences file that holds the status, so readStatus
     * and writeStatus must keep using the same value.
     */
    private static final String TAG = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It applies only when a load intent carries no
     * max-age extra.
     */
    private static final long DEF_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.sampledev.songs.ikhits.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.songs.ikhits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. The loaded and expanded broadcast helpers set it,
     * and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. It is never reset, so once set it affects every later intent handled by
     * this instance.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent expander, or null before any expand. onStartCommand and onDestroy
     * reach it from the main thread to cancel an expand in progress.
     */
    private volatile Playlist.Expander expander = null;

    /**
     * Replaced by each load and each save, so cancellation always targets the latest file
     * operation.
     */
    private volatile Playlist.Store store = null;

    /**
     * Returns the common start of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a
     * different prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.";
    }

    public Audio597016_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio597016_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The local broadcast manager must be obtained here, before any intent is handled, because
        // every send helper uses it without a null check.
        super.onCreate();

        // Register to talk to local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so a write in progress is not marked cancelled
        // while the service shuts down. A load or expand still running is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.state == Playlist.Store.State.PENDING || store.state == Playlist.Store.State.RUNNING) {
                    store.state = Playlist.Store.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING ||
                    expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
        // takes effect at once instead of waiting in the queue behind the work it is meant to
        // stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            // Cancel active operations if necessary
            if (store != null) {
                // The store state is set directly, regardless of its current state. The loading
                // code detects this through store.isCancelled().
                store.state = Playlist.Store.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            this.stopSelf();
        }

        // The cancel intent is still passed on and queued, so onHandleIntent later receives it and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename skips loading and reports ERROR_LOADING. A null playlist
            // from loadPlaylist is reported as not loaded, carrying whatever status loadPlaylist
            // set (STALE, NOT_FOUND or ERROR_LOADING).
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a load that finished
                    // successfully is still discarded if a cancel arrived meanwhile. The
                    // loadPlaylist call may already have told AudioService about it.
                    if (!this.cancelled &&
                            (this.store == null || !this.store.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // Notify local listeners
                            sendPlaylistLoaded(playlist, filename);
                        } else {
                            // Notify local listeners
                            sendPlaylistNotLoaded(status, filename);
                        }
                    } else {
                        // The status must be set before sendError, because sendError copies
                        // this.status into the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Notify local listeners
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Notify local listeners
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a snapshot because another thread can replace the static field while
                // the expand runs.
                final Playlist curPlaylist = currentPlaylist;
                if (curPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = curPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. All four arrays
                    // are passed to the expander in the same order as these extras.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects null as well as
                    // empty names and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (!this.cancelled) {
                        // Attempt to expand playlist
                        if (curPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.Expander(curPlaylist.id, curPlaylist.name);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // The expanded playlist inherits the artist, genre, album and
                                    // cover art of the current playlist, while the id and name are
                                    // passed to the constructor.
                                    expander.artist = curPlaylist.artist;
                                    expander.genre = curPlaylist.genre;
                                    expander.album = curPlaylist.album;
                                    expander.coverArt = curPlaylist.coverArt;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify local listeners
                        sendError(null, curPlaylist.id);
                    }

                    // This check decides the outcome even after the cancelled branch above has
                    // already sent one error. If the service was cancelled and no playlist was
                    // built, nothing more is reported.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify local listeners
                        sendError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // On success the order is: set the status, tell AudioService, then
                            // broadcast. The broadcast also makes the expanded playlist current,
                            // so an optional save that follows writes the same object.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify media notification objects
                            AudioService.onPlaylistExpanded(playlist);

                            // Notify local listeners
                            sendPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                // Save playlist
                                savePlaylist(playlist, filename);
                            }
                        } else if (!this.cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // Notify local listeners
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a current playlist from an earlier load or from
                    // setCurrentPlaylist. Without one the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Notify local listeners
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save playlist
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus saveStatus = null;

        this.store = new Playlist.Store();
        if (this.store != null) {
            try {
                // Load the stored playlist from file
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                // Skip cancelled or failed loads
                if (!store.isCancelled()) {
                    if (!(store.state == Playlist.Store.State.FAILED)) {
                        // Records older than the allowed age (or from the future) are stale
                        long diffMillisecs = (now - store.timestamp);
                        // A max age of zero or less turns off the age check. For example, with the
                        // one-day default, a record saved two hours ago gives a diff of 7,200,000
                        // ms and is FRESH. One saved 25 hours ago gives 90,000,000 ms, which
                        // exceeds 86,400,000, so it is STALE. A timestamp later than now gives a
                        // negative diff and is also STALE.
                        if (maxAgeMillisecs <= 0 || !(diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
                            // Store in playlist object
                            playlist = new Playlist(store, this);
                            setStatus(PlaylistStatus.FRESH);

                            // Notify media notification objects
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // A stale record produces no playlist, so the caller broadcasts
                            // not-loaded with STALE as the status.
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        saveStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported separately from other IO failures, so listeners can
                // tell NOT_FOUND from ERROR_LOADING.
                saveStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

                saveStatus = PlaylistStatus.ERROR_LOADING;
            }

            // The status is changed here on an exception or a FAILED load. A cancelled load is
            // recorded by the caller as CANCELLED_LOADING.
            if (saveStatus != null) {
                setStatus(saveStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Assert playlist is valid
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Marks SAVING again because this method is also reached from an expand. While the
            // status is SAVING, onDestroy leaves the store untouched.
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces any earlier load store, so a later cancel reaches this save.
            this.store = new Playlist.Store(playlist);
            if (this.store != null) {
                try {
                    // Write playlist to file
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify local listeners
                    sendPlaylistSaved(filename);

                    // Returning here keeps the success path from falling through to the shared
                    // error report below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Notify local listeners
        sendError(filename, null);
    }

    /**
     * Counts EXPANDING as loading. These checks read the persisted status, so they work from any
     * context without a reference to the service.
     */
    static boolean isLoading(ContextWrapper srcContext) {
        final PlaylistStatus status = readStatus(srcContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper srcContext) {
        return (readStatus(srcContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper srcContext) {
        final PlaylistStatus status = readStatus(srcContext);
        // Counts EXPANDING as saving as well, because an expand can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Not synchronized. The expand action takes a snapshot of this field for that reason.
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper srcContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = srcContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. A stored value must be an exact
        // PlaylistStatus constant name, because valueOf throws IllegalArgumentException for any
        // other string.
        if (settings != null && settings.contains(KEY_STATUS)) {
            final String statusValue = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return (status);
    }

    /**
     * The field and the preferences are kept in step. sendError reads the field, and the static
     * isLoading, isExpanding and isSaving methods read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Writing on every change keeps the preferences matched with the field, so each
        // intermediate status can be seen by other components.
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = this.getSharedPreferences(TAG, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio597016_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so loads started through
        // this helper accept a record of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Local broadcasts
    private void sendError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before this method for the broadcast to
        // carry the right status.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Local broadcasts
    private void sendPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Local broadcasts
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast, so receivers that call
            // getCurrentPlaylist see the newly loaded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Local broadcasts
    private void sendPlaylistNotLoaded(PlaylistStatus status, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is passed in rather than read here, so it carries the value at the moment the
        // load ended, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Local broadcasts
    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes current before listeners are told
            // about it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

}
