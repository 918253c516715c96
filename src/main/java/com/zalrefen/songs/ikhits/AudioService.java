/*
 * Drives one MediaPlayer at a time through the Stopped, Preparing, Playing and Paused states.
 * Commands come as started-service intents and as calls from bound callers. A PLAY for a playlist
 * the service does not hold is parked in pendingPlaylistId and fires the intent's PendingIntent.
 * The loaded playlist later comes through onPlaylistLoaded or onPlaylistExpanded, is posted to the
 * main thread and played. Each state change is copied into the playlist and sent as a local
 * broadcast, and a finished track advances through the playlist's next.
 */
package com.zalrefen.songs.ikhits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the app of each change through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only Playing and Paused hold a prepared track; Preparing means prepareAsync has not yet
     * called back.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTIONS = "com.sampledev.songs.ikhits.audio.action.";
    static final String ACTION_PLAY = ACTIONS + "PLAY";
    static final String ACTION_PAUSE = ACTIONS + "PAUSE";
    static final String ACTION_STOP = ACTIONS + "STOP";
    static final String ACTION_PREVIOUS = ACTIONS + "PREVIOUS";
    static final String ACTION_NEXT = ACTIONS + "NEXT";

    private static final String EXTRAS = "com.sampledev.songs.ikhits.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRAS + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRAS + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRAS + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRAS + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRAS + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRAS + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRAS + "ERROR_MESSAGE";

    private static final String BROADCASTS = "com.sampledev.songs.ikhits.broadcast.";
    static final String STATE_CHANGED = BROADCASTS + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = BROADCASTS + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = BROADCASTS + "POSITION_CHANGED";
    static final String TRACK_CHANGED = BROADCASTS + "TRACK_CHANGED";
    static final String ERROR = BROADCASTS + "ERROR";

    /** The running service, which the playlist manager hands loaded playlists to. */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /** Where the next prepared track starts, in milliseconds, when auto resume is on. */
    public int resumePosition;
    /**
     * Off by default; onPrepared seeks to resumePosition only when this is on and the position is
     * above 0.
     */
    private boolean autoResume;
    private State state = State.Stopped;
    /**
     * Null after releasePlayer; PAUSE uses it only in Playing, and resuming only in Paused.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Read by getRepeatMode only while no playlist is held; once one is, the playlist's own mode
     * is returned.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 stands for the playlist's current track when the deferred PLAY is carried out.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tied to the main looper, so work that handOver posts from another thread runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Replaces any earlier instance, so handOver reaches only the most recently created
        // service.
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer instance is kept.
        if (runningService.get() == this) {
            runningService.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches below and is ignored.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Loading is requested only when an id is given and differs from the held playlist's;
            // with no id, or the same id, the index plays at once on the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded, and play once it is handed over
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the PLAY stays pending until a matching playlist is handed
                // over.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent drops the pending request, so a later
                        // hand-over of that playlist finds no match.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE in any other state does nothing and sends no broadcast.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result goes straight to play, where a negative index stands for the current
                // track.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A negative result means there is no next track, and nothing changes.
                final int next = playlist.next(Playlist.AdvanceType.MANUAL);
                if (next >= 0) {
                    play(next);
                }
            }
        }
        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's thread: a playlist that a waiting PLAY asked for is played
     * on the main thread.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = runningService.get();
        // Null or empty playlists are dropped, and nothing is posted when no service is running.
        if (service != null && loaded != null && loaded.size() > 0) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id is compared when the runnable runs, so a later PLAY that replaced
                    // pendingPlaylistId turns this hand-over into a no-op.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // pendingTrackIndex of -1 plays the playlist's current track, or track 0
                        // when it has none.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays the track at the index (the current track for -1). The paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A current index of -1 gives 0, and 3 stays 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        // When getItem returns null for the index, the state and the player are left untouched.
        if (item == null) {
            return;
        }
        // Resuming needs all three: Paused, the same index, and a field-by-field equal item
        // through AudioItem.equals. Otherwise the track is prepared anew.
        if (state == State.Paused && playlist.isCurrentIndex(index) && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before the new one is made, so there is one MediaPlayer at
        // most.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets open through the playlist's item path, which may put them below an audio
                // folder; try-with-resources closes the descriptor after setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.getItemPath(index))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Listeners learn of Preparing, then the new index, then the title, all before
            // prepareAsync; onPrepared or onError ends the wait.
            setState(State.Preparing);
            send(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        // No STATE_CHANGED is sent when already Stopped, so repeated STOPs stay quiet.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    /** Stops, then tells which track could not be played. */
    private void fail() {
        // The title is read before the player is released; an untitled track gives an empty name
        // in the message.
        final String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        releasePlayer();
        // Unlike stop, this broadcasts Stopped even when the state already is Stopped.
        setState(State.Stopped);
        send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // resumePosition is not reset here, so every track prepared while auto resume is on starts
        // at that position.
        if (autoResume && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // No playlist, or a negative result from next, ends in stop.
        final int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist can read it without
            // the service.
            playlist.playerState = newState;
        }
        send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is loaded and can report its position and duration. */
    public boolean isPrepared() {
        // Preparing does not count, so position and duration are asked only of a player whose
        // prepareAsync has finished.
        return state == State.Playing || state == State.Paused;
    }

    /** The track plays from an address rather than from the app's assets. */
    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && !currentItem.isAsset();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared track.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED carries the requested position and goes out at once, without
            // waiting for the seek to finish.
            send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (state == State.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the address when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Also kept in the service field, which getRepeatMode reads only while no playlist is
            // held.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters give bound callers the action strings, which are package-private
        // constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
