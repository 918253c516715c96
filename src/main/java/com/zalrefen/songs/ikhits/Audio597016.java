/*
 * Shows a list of audio tracks under a control bar with play, pause, seek, previous, next, shuffle
 * and repeat. Playback runs through a bound AudioService, while downloads and bookmarks go through
 * a bound AudioCacheService. The playlist is built from string-array resources, or, when
 * expandable, it is loaded, expanded and saved by Audio597016_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into control updates, and refreshControls rebuilds the whole bar from the service
 * state after binding, track changes and lifecycle steps. Binding and receiver registration happen
 * in onStart and are undone in onStop, so fields that depend on the services are only meaningful
 * between those two calls. Shuffle and repeat modes are kept in shared preferences and pushed into
 * both the activity's playlist and the service's playlist.
 */
package com.zalrefen.songs.ikhits;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio track list activity with player controls.
 */
public class Audio597016 extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {

    /**
     * Static, so every instance shares it; it is used to ask whether the current theme is the
     * material type when deciding if Up navigation is reachable.
     */
    private static AndromoActivity.ThemeHelper appHelper = new AndromoActivity.ThemeHelper();

    /**
     * Created in onCreate; it lays out the list and is also used to read the first fully visible
     * row when saving scroll position and to jump back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the STREAM initial value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list the adapter shows. On connect it may be replaced by the service's own playlist
     * object, and later by the manager's loaded or expanded playlist, so other code should re-read
     * this field rather than keep a reference.
     */
    private Playlist playlist;

    // Index of this activity in the activity class list
    int activityIndex = -1;

    /**
     * A single toast, created lazily by showToast, so a new message replaces the text on screen
     * instead of queueing behind the previous one.
     */
    private Toast toast = null;
    /**
     * Set true when a non-configuration instance is handed over during a configuration change, and
     * reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until the audio connection delivers the service, and nulled again in onDestroy.
     * onServiceDisconnected leaves it set, so code that needs a live binding also checks
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Brings the bound AudioService into the activity. The connect callback reconciles the two
     * playlists, redraws the controls and runs any deferred auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder binder )
        {
            // The binder's service reference can yield null, which is why every use below checks
            // audioService before touching it.
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
            serviceBound = true;

            // The control bar is redrawn against the new service before the playlists are
            // reconciled, so the seek bar and title reflect whatever the service is already
            // playing.
            refreshControls();

            // A paused track from this playlist makes the current time blink, the same as
            // AudioServiceReceiver does when a Paused state arrives.
            if ( audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused )
                startBlinker();

            // Update the playlist from the audio service's one
            if ( playlist != null && audioService != null )
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 )
                {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's object, so both sides share one current index, play order and
                    // state, and the adapter is pointed at that same object.
                    if ( playlist.matches( audioServicePlaylist ) )
                    {
                        playlist = audioServicePlaylist;
                        // The resume position is zeroed and auto-resume follows
                        // isCacheSyncEnabled, which returns false, so reconnecting never resumes a
                        // bookmark on its own.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume( isCacheSyncEnabled() );

                        final TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( audioServicePlaylist );
                    }
                }
                else
                {
                    // The service has no playlist set
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setAutoResume( isCacheSyncEnabled() );
                }

                // Auto-play requested through the launching intent lands here because onCreate
                // runs before the service is bound, and refreshAdapter skips its play step without
                // a service. Clearing both flags stops the track from restarting on a later
                // reconnect.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if ( refreshPending )
                {
                    // A pending refresh with no explicit track starts from the first item of the
                    // list.
                    playTrack( 0 );
                    refreshPending = false;
                }
            }

            // Mode icons are redrawn last because getShuffleMode and getRepeatMode can fall back
            // to the service's modes, which only become reachable once it is connected.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name )
        {
            // Only the flag is cleared; playTrack sees it false and binds again before playback
            // continues.
            serviceBound = false;
        }
    };

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. bindPending covers the
     * gap between bindService and the connect callback, and onStart checks both so the service is
     * not bound twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // For blinking current time display
    private Blinker currentTimeBlinker
            = new Blinker( new Runnable()
    {
        // Each run flips the current-time view between visible and invisible. Before that view has
        // been looked up the run does nothing and blinkVisible keeps its value. startBlinker
        // schedules it, and resetBlink stops it and forces the view visible.
        @Override
        public final void run()
        {
            if ( timeCurrentView != null )
            {
                // Time string blinks between visible and invisible
                if ( blinkVisible )
                    timeCurrentView.setVisibility( View.VISIBLE );
                else
                    timeCurrentView.setVisibility( View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );
    /**
     * The visibility the next blinker tick applies; it starts false, so the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the track context
     * menu, and the matching handlers in onContextItemSelected; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    // True if the Share toolbar icon should be enabled
    private boolean shareMenuEnabled = true;

    // Broadcast receivers for service events
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other two receivers;
     * the null check in onStart keeps each from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only hear broadcasts
     * sent through the same local manager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The last text given to setTrackTitleText, kept even when the title view is missing. It is
     * compared against the no_track string to tell whether a track title is showing, and it is
     * saved and restored with the instance state.
     */
    private String statusText;

    // Audio cache
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop, so the background pass over the playlist does not keep
     * running after the service bindings are undone.
     */
    private CacheSyncTask syncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOperations pendingInfoItem;
    /**
     * Binds AudioCacheService. On connect it points the service at the shared cache file and asks
     * for this activity's own cache file to be merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder binder )
        {
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();

            // Switch the cache service over to the shared cache file
            // A literal file name always has a non-zero length, so this branch always runs.
            if ( "audio_cache.dat".length() > 0 )
            {
                // A service that already has a cache map switches only when its open file differs
                // from the shared one. A service without a map is simply told to load the shared
                // file with the flag false.
                if ( cacheService.cacheMap != null )
                {
                    if ( !"audio_cache.dat".equals( cacheService.currentFileName ) )
                    {
                        // With no file name yet, the shared file is loaded with the flag set to
                        // true. Otherwise the open cache is saved before switching, so entries
                        // from the old file are written first.
                        if ( cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0 )
                            cacheService.setCurrentCache( "audio_cache.dat", true );
                        else
                        {
                            cacheService.saveCache( cacheService.currentFileName );
                            cacheService.setCurrentCache( "audio_cache.dat", false );
                        }
                    }
                }
                else
                    cacheService.setCurrentCache( "audio_cache.dat", false );
            }

            // Merge this activity's own cache file into the shared one
            // The merge runs only when this activity's file is neither already known to the
            // service nor the file the service currently has open. MERGE_AND_DELETE asks the
            // loader to fold the file in and then remove it.
            if ( "Audio597016_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound( cacheService, "Audio597016_cache.dat" )
                    && !"Audio597016_cache.dat".equals( cacheService.currentFileName ) )
            {
                // The merge runs in AudioCacheLoader, started through the cache service's own
                // context with the file name and the merge-and-delete flag as extras.
                final Intent intent = new Intent( cacheService, AudioCacheLoader.class );
                intent.putExtra( "com.zalrefen.songs.ikhits.extra.FILENAME", "Audio597016_cache.dat" );
                intent.putExtra( "com.zalrefen.songs.ikhits.extra.MERGE_AND_DELETE", true );
                cacheService.startService( intent );
            }
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name )
        {
            // Drops the pending cache item tied to the disconnected service; the cacheService
            // field itself is left as it was.
            pendingInfoItem = null;
        }
    };

    /**
     * The vibrant swatch color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * The foreground color for play, pause, previous, next, the title and both times, and for
     * active shuffle or repeat indicators. applyColorTheme replaces it from the toolbar theme or
     * the swatch.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * The dimmer color for inactive shuffle and repeat indicators. applyColorTheme first sets it
     * equal to primaryColor, then derives it from the toolbar theme when one resolves.
     */
    private int secondaryColor = 0xdfffffff;

    // Hold the pending request until we get permission
    private int pendingPermissionRequest = -1;
    /**
     * The track index the pending request applies to. Together with pendingPermissionRequest, a
     * value of -1 means nothing is waiting, and every grant, denial, dismissal or completed
     * request resets both.
     */
    private int pendingTrackIndex = -1;

    // Track info dialog contents
    int trackInfoScrollY;
    /**
     * The text for the track info dialog's sections, filled by setTrackInfo and saved across
     * recreation; onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown, read
     * when that dialog is prepared, and saved so a recreated activity fetches it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a stream URI by isNewHtml, and saved to and restored from the instance state.
     * It is volatile, so a write from one thread is visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be open. Its OK and cancel handlers clear it, and it
     * is saved so the dialog's contents can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of the track info dialog, created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) rather than
     * being built from resources. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track is requested, the first track starts once both a playlist
     * and a service exist; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed by refreshAdapter or onServiceConnected, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action;
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on that
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These views are found lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * looked up again, and playTrack nulls trackTitleView so refreshControls rewrites the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    // Periodically update playback progress on the seek bar
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and the current-time text, then reposts
        // itself one second later while the service reports playing, so the loop ends by itself
        // once playback pauses or stops. A position of -1 shows 0:00.
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    final int position = audioService.getCurrentPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( formatTime( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    // Do this again in a second, if we're still playing
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then a bracketed list of whichever of album,
     * artist and year are non-empty, in that order, then the URI when the item allows sharing it.
     * For the title Song, album Hits, no artist and year 1999 the text is Song (Hits, 1999).
     * Without a title only the URI is used, and with neither the inner text is empty. The result
     * is always wrapped in the listening_to string.
     */
    private String describeTrack( final AudioItem audioItem )
    {
        String trackText = "";

        if ( audioItem != null
                && audioItem.title != null
                && audioItem.title.length() > 0 )
        {
            trackText = audioItem.title;
            final String album = audioItem.album;
            final String artist = audioItem.artist;
            final String year = audioItem.year;

            boolean haveAlbum = album != null
                    && album.length() > 0;
            boolean haveArtist = artist != null
                    && artist.length() > 0;
            boolean haveYear = year != null
                    && year.length() > 0;

            if ( haveAlbum
                    || haveArtist
                    || haveYear )
            {
                trackText += " (";
                if ( haveAlbum )
                {
                    trackText += album;
                    if ( haveArtist )
                        trackText += ", " + artist;
                    if ( haveYear )
                        trackText += ", " + year;
                }
                else if ( haveArtist )
                {
                    trackText += artist;
                    if ( haveYear )
                        trackText += ", " + year;
                }
                else if ( haveYear )
                {
                    trackText += year;
                }
                trackText += ")";
            }

            // The URI follows after one space, for example Song (Hits, 1999), then a space, then
            // the URI.
            if ( audioItem.isUriShareable() )
            {
                if ( trackText.length() > 0 )
                    trackText += " ";
                trackText += audioItem.uri;
            }
        }
        else if ( audioItem != null
                && audioItem.uri != null
                && audioItem.uri.length() > 0 )
        {
            trackText += audioItem.uri;
        }

        return getString( R.string.listening_to, trackText );
    }

    /**
     * Records the setting type (1 ringtone, 2 notification, 3 alarm) and the track index first,
     * because the permission callback and the rationale dialog resume from these fields, not from
     * arguments. The setting type also serves as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void requestSetAs( final int whichSetting, final int index ) {
        // Ask for permission to write to external storage first, if needed
        pendingPermissionRequest = whichSetting;
        pendingTrackIndex = index;
        // Without storage permission the method only asks and returns; setAsRingtone then runs
        // from onRequestPermissionsResult once the user answers.
        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform says a rationale should be shown, a confirm dialog explains first.
            // Its OK button requests the permission with the stored code, while Cancel or
            // dismissal clears the pending pair.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( final DialogInterface dialog, final int which ) {
                                // showConfirmDialog passes this one listener to both buttons, so
                                // which is what tells OK from Cancel.
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audio597016.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest );
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( final DialogInterface dialog ) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions( this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    whichSetting );
            return;
        }

        // We have permission, so go ahead
        switch ( whichSetting ) {
            // The permission is already held, so the setting is applied at once and the pending
            // pair is cleared; codes other than 1 to 3 do nothing.
            case 1: setAsRingtone( index, RingtoneManager.TYPE_RINGTONE ); break;
            case 2: setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION ); break;
            case 3: setAsRingtone( index, RingtoneManager.TYPE_ALARM ); break;
            default: break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds a saved copy may have. onCreate passes a day, or 0 while track info is being
     * restored, and onRestart passes a day. The outcome arrives later through
     * PlaylistManagerReceiver, which expands the playlist instead when the not-loaded action comes
     * in.
     */
    private void loadPlaylist( final long age )
    {
        final Intent loadIntent = new Intent(
                "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.LOAD",
                null,
                this,
                Audio597016_PlaylistManager.class );

        loadIntent.putExtra( "com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME",
                "Audio597016_playlist.json" );

        loadIntent.putExtra( "com.sampledev.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", age );

        startService( loadIntent );
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. Null metadata, or the
     * shared empty instance, gives just the item title and no status block. Otherwise a non-empty
     * stream title is added after two line separators, and the status block lists online or
     * offline, current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are always set to empty, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo( final AudioItem item, final TrackMetadata metadata )
    {
        String shoutcastText;
        // Compared by reference with TrackMetadata.empty(), which is what onPrepareDialog passes
        // for streams it does not query.
        if ( metadata != null && metadata != TrackMetadata.empty() )
        {
            final String newLine = System.getProperty( "line.separator" );

            trackInfoTitle = ( metadata.getStreamTitle().length() > 0 )
                    ? item.title + newLine + newLine + metadata.getStreamTitle()
                    : item.title;
            shoutcastText = getString( ( metadata.serverStatus != 0 )
                            ? R.string.metadata_status_online : R.string.metadata_status_offline )
                    + newLine
                    + getString( R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners )
                    + newLine
                    + getString( R.string.metadata_peak_listeners,
                    metadata.peakListeners )
                    + newLine
                    + getString( R.string.metadata_max_listeners,
                    metadata.maxListeners )
                    + newLine
                    + getString( R.string.metadata_bitrate,
                    metadata.bitrate );
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a metadata fetch. It clears the pending task and item, so cancelling and state
     * saving no longer refer to them. It then posts to the main thread's queue to swap the
     * progress dialog for the info dialog, whichever thread called this method.
     */
    private void showTrackInfo( final AudioItem item,
                                final TrackMetadata metadata )
    {
        pendingTask = null;
        pendingItem = null;

        if ( uiHandler != null )
            uiHandler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one next time; the scroll offset is reset because a new track
                    // is being shown.
                    removeDialog( 3 );
                    setTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewHtml( item.uri );
                }
            } );
    }

    /**
     * With shuffle on, the current drawable is kept and tinted with primaryColor. Sequential, and
     * any other mode, reset the shuffle drawable and tint it with the dimmer secondaryColor.
     */
    private void updateShuffleIcon( final Playlist.ShuffleMode mode )
    {
        final ImageButton shuffleImageView
                = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleImageView != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImageView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    shuffleImageView.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImageView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the saved preference; turning shuffle on reshuffles the activity's playlist first.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, final String toastText ) {
        // Set the playlist mode and re-shuffle, if applicable
        if ( this.playlist != null )
        {
            this.playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                this.playlist.shuffle();
        }

        // After onServiceConnected has adopted the service's playlist, this can be the same object
        // as the activity's, in which case the mode is just set a second time.
        Playlist playlist;
        if ( audioService != null )
            playlist = audioService.getPlaylist();
        else
            playlist = null;
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                boolean update = false;
                // To keep list order and playback order in step, the service copies the activity's
                // new play order when the service has no items, or when that order's length equals
                // the service's item count. For example, 12 order entries against 12 service items
                // share one order, while 12 against 10 makes the service shuffle on its own.
                if ( this.playlist != null
                        && this.playlist.playOrder != null
                        && ( playlist.items == null
                        || playlist.items.size() == 0
                        || this.playlist.playOrder.size() == playlist.items.size() ) )
                {
                    // Use the same play order as ours
                    playlist.playOrder = new ArrayList<>( this.playlist.playOrder );
                    update = true;
                }

                if ( !update )
                    playlist.shuffle();
            }
        }

        updateShuffleIcon( mode );

        // Persist the shuffle mode
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                // commit writes to disk before returning; the in-memory value that getShuffleMode
                // reads next already holds the new mode.
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * Off shows the repeat drawable in the dimmer color, one-track shows the repeat-one drawable
     * in the primary color, and all-tracks shows the repeat drawable in the primary color. Any
     * other value gets the off look and returns early.
     */
    private void updateRepeatIcon( final Playlist.RepeatMode mode ) {
        final ImageView repeatImageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatImageView != null ) {
            int color;
            switch ( mode ) {
                case OFF:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    color = this.primaryColor;
                    break;
                default:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            repeatImageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, then redraws the icon and
     * saves the mode under REPEAT_MODE. The service is updated even when it is playing another
     * playlist.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, final String toastText ) {
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon( mode );

        // Persist the repeat mode
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * Both buttons share one click listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE,
     * while a back press or outside touch goes to the cancel listener instead. Callers use the
     * negative and cancel paths to clear pending requests.
     */
    private void showConfirmDialog( final String message,
                                    final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Shows the play or pause button as appropriate.
     * @param visible whether the player is playing
     */
    private void updatePlayPauseVisibility( final boolean visible ) {
        // Playback only counts when the service is on this activity's playlist, so a track playing
        // from another list leaves the play button showing.
        final boolean playing = visible
                && isPlayingThisPlaylist();

        // Buttons are looked up on first use and cached; when both exist, exactly one of play and
        // pause is visible after this call.
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( playing )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( playing )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists under the
     * service's cache path; CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists( final String fileName )
    {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File( cacheService.getCachePath(), fileName ).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
     * between fetching a live stream's metadata and showing empty metadata.
     */
    private boolean isNewHtml( final String html )
    {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Shared formatting for positions and durations reported by the service; refreshControls calls
     * TimeFormatter directly with the same values.
     */
    private static String formatTime( final int time )
    {
        return TimeFormatter.format( time );
    }

    /**
     * Used when the app may not write system settings. OK opens the system screen for this package
     * with request code 50, which onActivityResult checks, and the stored setting and index let it
     * resume through requestSetAs. Cancel or dismissal clears them.
     */
    private void requestWriteSettings( final int whichSetting, final int index ) {
        // Ask for permission to write to system settings first
        pendingPermissionRequest = whichSetting;
        pendingTrackIndex = index;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( final DialogInterface dialog,
                                               final int which )
                    {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent
                                        = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.zalrefen.songs.ikhits" ) );

                                startActivityForResult( intent, 50 );
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    // Hands the given playlist to the audio service, keeping its current track
    private void syncServicePlaylist( final Playlist newPlaylist )
    {
        // Nothing happens without a bound service and a new playlist. When the service has a
        // playlist, the activity's current playlist is compared with it first: the same object, or
        // one equal in every listed field, counts as unchanged.
        if ( audioService != null && newPlaylist != null )
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.checkState();
                final Playlist current = playlist;
                boolean same = true;
                if ( current != servicePlaylist )
                {
                    if ( current != null )
                    {
                        if ( !ObjectUtils.equal( servicePlaylist.name, current.name )
                                || !ObjectUtils.equal( servicePlaylist.id, current.id )
                                || !ObjectUtils.equal( servicePlaylist.senderClass, current.senderClass )
                                || !ObjectUtils.equal( servicePlaylist.audioFolder, current.audioFolder )
                                || !ObjectUtils.equal( servicePlaylist.shuffleMode, current.shuffleMode )
                                || !ObjectUtils.equal( servicePlaylist.autoLoadType, current.autoLoadType )
                                || !ObjectUtils.equal( servicePlaylist.repeatMode, current.repeatMode )
                                || !ObjectUtils.equal( servicePlaylist.loadState, current.loadState )
                                || !ObjectUtils.equal( servicePlaylist.items, current.items )
                                || !ObjectUtils.equal( servicePlaylist.playOrder, current.playOrder ) )
                            same = false;
                    }
                    else
                        same = false;
                }

                // When they differ, the new playlist is only handed over if the service's playlist
                // matches it; otherwise the method returns and the service keeps its playlist
                // untouched.
                if ( !same )
                {
                    if ( !servicePlaylist.matches( newPlaylist ) )
                        return;

                    // The current index comes from the service's playlist while it still points at
                    // the service's current item. Otherwise the service's current item is searched
                    // for in the new playlist, first with equals and then by URI ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1
                            || !AudioItem.isSameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if ( currentItem != null )
                        {
                            // Find the service's current track in the new playlist
                            if ( newPlaylist.items != null )
                            {
                                final int size = newPlaylist.items.size();
                                for ( int i = 0; i < size; i++ )
                                {
                                    if ( currentItem.equals( newPlaylist.items.get( i ) ) )
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // For example, the service plays an item with the URI Track.mp3 and no
                            // entry equals it, but entry 3 has the URI track.mp3, so index becomes
                            // 3.
                            if ( index == -1 )
                            {
                                final String uri = currentItem.uri;
                                if ( newPlaylist.items != null && uri != null )
                                {
                                    final int size = newPlaylist.items.size();
                                    for ( int i = 0; i < size; i++ )
                                    {
                                        if ( uri.equalsIgnoreCase( newPlaylist.items.get( i ).uri ) )
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index in place.
                    if ( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }
                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service is bound and the early return was not taken, including
            // when the service had no playlist; the resume position is zeroed at the same time.
            audioService.setPlaylist( newPlaylist );
            audioService.resumePosition = 0;
        }
    }

    private void showToast( final String message )
    {
        // Null or empty messages are ignored; otherwise the one toast instance gets the new text
        // and is shown again.
        if ( message != null && message.length() > 0 ) {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Passing -1 means there is no swatch color. The primary color then comes from the toolbar
     * theme's primary text color, and if that theme attribute does not resolve, the previous
     * primaryColor stays.
     */
    private void applyColorTheme( int primaryColor ) {
        if ( primaryColor == -1 )
        {
            // Use the color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                primaryColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemeContext( this, toolbarTheme ) );
                this.primaryColor = primaryColor;
            }
        }
        else
            this.primaryColor = primaryColor;

        // The secondary color is used on the shuffle & repeat indicators
        this.secondaryColor = this.primaryColor;
        // The secondary color starts equal to the primary one, and when the toolbar theme resolves
        // it is replaced by that theme's secondary text color, derived from the primary color.
        int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemeContext( this, toolbarTheme ), this.primaryColor );
        }

        // Active controls take the primary color and the shuffle and repeat indicators the
        // secondary one; updateShuffleIcon and updateRepeatIcon later tint the indicators again
        // according to mode.
        final ImageView playImage = (ImageView) findViewById( R.id.play );
        if ( playImage != null )
            playImage.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

        final ImageView pauseImage = (ImageView) findViewById( R.id.pause );
        if ( pauseImage != null )
            pauseImage.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

        final TextView titleView = (TextView) findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setTextColor( this.primaryColor );

        final TextView timeView = (TextView) findViewById( R.id.time_current );
        if ( timeView != null )
            timeView.setTextColor( this.primaryColor );

        final ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null )
            prev.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

        final ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null )
            next.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );

        final ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
            shuffle.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );

        final ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
            repeat.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );

        final TextView timeTotal = (TextView) findViewById( R.id.time_total );
        if ( timeTotal != null )
            timeTotal.setTextColor( this.primaryColor );
    }

    /**
     * Checks, in order, a mounted external storage, a playlist, a valid index, that the track is
     * not a live stream and, for ringtones only, a phone radio. It shows a long toast and stops at
     * the first failure. When all pass, SetRingtoneService receives the item, the playlist's audio
     * folder and the ringtone type.
     */
    private void setAsRingtone( final int index, final int ringtoneType )
    {
        if ( isStorageMounted() ) {
            if ( playlist != null )
            {
                final AudioItem selectedItem
                        = ( playlist.isValidIndex( index ) )
                        ? playlist.getItem( index ) : null;
                if ( selectedItem != null ) {
                    if ( selectedItem.type.isLiveStream() ) {
                        Toast.makeText( this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG )
                                .show();
                        return;
                    }
                    // Ringtones need a phone radio
                    if ( !hasCellularRadio()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG )
                                .show();
                        return;
                    }
                    final Intent intent
                            = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.sampledev.songs.ikhits.SetRingtoneService.AUDIO_ITEM", selectedItem );
                    intent.putExtra( "com.sampledev.songs.ikhits.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder );
                    intent.putExtra( "com.sampledev.songs.ikhits.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                    return;
                }
                Toast.makeText( this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this,
                getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();
    }

    private void setTotalTimeText( final String time ) {
        // The view is looked up on first use, or again after it was cleared; without it the text
        // is dropped.
        if ( timeTotalView == null ) {
            timeTotalView = (TextView) findViewById( R.id.time_total );
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText( time );
        }
    }

    /**
     * Marks the index current in the activity's playlist even when playback cannot start. Playback
     * needs the adapter to hold an item at that index and a service reference. The whole playlist
     * is then handed to the service with auto-resume off, and the play action is started with the
     * track index.
     */
    private void playTrack( final int index )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( index );

        final TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        if ( ( adapter != null ? adapter.getItem( index ) : null ) != null
                && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.resumePosition = 0;
            audioService.setAutoResume( false );

            final Intent intent
                    = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );

            intent.putExtra( "com.sampledev.songs.ikhits.extra.TRACK_INDEX", index );

            startService( intent );

            // Nulling the cached title view makes refreshControls write the service's now-playing
            // text into the title.
            trackTitleView = null;

            // After a disconnect the service reference survives but the binding does not, so the
            // play intent is also used to bind again; onServiceConnected then refreshes the
            // controls.
            if ( !serviceBound )
            {
                bindPending = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshControls();
        }
    }

    private void setCurrentTimeText( final String time ) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( time );
        }
    }

    /**
     * Always false, so every auto-resume set in onServiceConnected is switched off.
     */
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Maps the ringtone, notification and alarm types to their display names for toasts. Any other
     * type throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName( final int ringtoneType )
    {
        int nameId;
        if ( ringtoneType != RingtoneManager.TYPE_ALARM )
        {
            switch ( ringtoneType )
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }
        else
            nameId = R.string.alarm_sound;
        return getString( nameId );
    }

    private void setTrackTitleText( final String title ) {
        // statusText is updated before the view lookup, so the text survives a missing view and is
        // saved with the instance state.
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays by the playlist manager
     * service. An empty playlist carrying the id, auto-load type, current modes and this class
     * name is published as the manager's current playlist before the EXPAND intent is sent. The
     * request asks for the result to be saved to the playlist file, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent(
                "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio597016_PlaylistManager.class );

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.playlistId = "Audio597016/playlist_0";
        expander.autoLoadType = Playlist.AutoLoadType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.senderClass = getClass().getName();

        Audio597016_PlaylistManager.setCurrentPlaylist( expander.build() );

        expandIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597016_track_files );
        expandIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597016_track_titles );
        expandIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597016_track_descriptions );
        expandIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597016_track_types );
        expandIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME",
                "Audio597016_playlist.json" );
        expandIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );

        startService( expandIntent );

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position; with both a playlist and a service available it may also start
     * playback.
     */
    private void refreshAdapter()
    {
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new TrackAdapter( this, this, this, playlist ) );
        else
        {
            final TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        restoreScrollPosition();

        // Start playing immediately, if applicable
        if ( playlist != null && audioService != null )
        {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist, so playback that is already running is not interrupted; the request is
            // consumed either way.
            if ( autoPlayTrack >= 0 )
            {
                boolean serviceIsPlayingThisPlaylist
                        = playlist.matches( audioService.getPlaylist() );

                if ( audioService.isStopped()
                        || ( audioService.isPaused()
                        && !serviceIsPlayingThisPlaylist ) )
                    playTrack( autoPlayTrack );

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to start, so the method ends here.
                if ( !refreshPending )
                    return;

                boolean serviceIsPlayingThisPlaylist
                        = playlist.matches( audioService.getPlaylist() );

                if ( audioService.isStopped()
                        || ( audioService.isPaused()
                        && !serviceIsPlayingThisPlaylist ) )
                    playTrack( 0 );
            }

            refreshPending = false;
        }
    }

    /**
     * A fixed-name preferences file that holds the shuffle and repeat modes, separate from the
     * activity-scoped preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.sampledev.songs.ikhits.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode substitutes OFF when the key is
     * missing, the fallbacks to the playlist, the service and OFF only apply when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The saved preference wins. Because loadSavedShuffleMode substitutes SEQUENTIAL when the key
     * is missing, the fallbacks to the playlist, the service and SEQUENTIAL only apply when no
     * preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Returns null only without a preferences object; Enum valueOf throws IllegalArgumentException
     * if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            final String modeString
                    = prefs.getString( "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() );
            return Playlist.RepeatMode.valueOf( modeString );
        }
        return null;
    }

    /**
     * Returns null only without a preferences object; Enum valueOf throws IllegalArgumentException
     * if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            final String modeString
                    = prefs.getString( "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() );
            return Playlist.ShuffleMode.valueOf( modeString );
        }
        return null;
    }

    /**
     * Scrolls to the row saved under listIndex, or to the top when nothing was saved, so a rebuilt
     * adapter keeps the user's place.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            int prefScrollPosition = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( prefScrollPosition );
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current track. It runs from onPause and before a manual refresh, and does
     * nothing before the layout manager exists.
     */
    private void saveScrollPosition() {
        if ( layoutManager != null )
        {
            int scrollPosition
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( scrollPosition == RecyclerView.NO_POSITION )
                scrollPosition = 0;
            final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if ( prefsEditor != null )
                {
                    prefsEditor.putInt( "listIndex", scrollPosition );
                    if ( playlist != null )
                    {
                        prefsEditor.putString( "playerState", playlist.playerState.name() );
                        prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null )
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
            seekBar.setProgress( 0 );
        setCurrentTimeText( "0:00" );
    }

    /**
     * The central test for whether service state belongs to this screen; false without a service
     * or a playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.matches( audioService.getPlaylist() );
    }

    private boolean canWriteSettings() {
        // True before API 23, or if we may write settings
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite( this ) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * none counts.
     */
    private boolean hasCellularRadio()
    {
        final TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Schedules the blinker's task after its interval unless it is already running, so repeated
     * Paused broadcasts do not stack extra posts.
     */
    private void startBlinker()
    {
        if ( currentTimeBlinker != null )
        {
            final Blinker blinker = currentTimeBlinker;
            if ( !blinker.running )
            {
                blinker.handler.postDelayed( blinker.task, blinker.interval );
                blinker.running = true;
            }
        }
    }

    /**
     * Requires a writable mount; CacheSyncTask separately accepts a read-only mount when it only
     * checks whether files exist.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * With the menu item present, the refresh action view is expanded now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it once the item exists.
     */
    private void showRefreshAction()
    {
        boolean startLater;
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            startLater = false;
        }
        else
            startLater = true;
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action view and cancels any deferred start of it.
     */
    private void hideRefreshAction()
    {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service state. The seek bar is looked up afresh each time,
     * and without it nothing at all is updated.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( seekBar != null )
        {
            if ( audioService != null
                    && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( true );

                // Max, position and total only apply once the service has prepared a track; before
                // that the bar is enabled but stays at zero.
                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when the view has been freshly looked up or the
                    // title still shows no_track, so text already on screen, such as an error
                    // message, is kept.
                    if ( trackTitleView == null
                            || statusText == null
                            || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitleText( audioService.getNowPlayingText() );

                    final int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        currentTimeText = TimeFormatter.format( position );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText( currentTimeText );

                    final int duration = audioService.getDuration();
                    setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

                    // Start up the progress updater if appropriate
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is installed on every refresh. It reacts only to user drags: it
                // seeks the service only while the service is on this playlist, and it always
                // moves the time text along with the thumb.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged( final SeekBar bar,
                                                         final int progress, final boolean fromUser ) {
                        // Seek to the position chosen by the user
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingThisPlaylist() )
                                audioService.seekTo( progress );

                            setCurrentTimeText( formatTime( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( final SeekBar bar ) {}

                    @Override
                    public final void onStopTrackingTouch( final SeekBar bar ) {}
                } );

                updatePlayPauseVisibility( audioService.isPlaying() );
                return;
            }

            // Nothing of ours is playing
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );

            updatePlayPauseVisibility( false );

            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitleText( getString( R.string.no_track ) );

            // Stops any pause blinking and redraws the list so rows lose their playing state.
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist, then asks the manager
     * service to write it to this activity's playlist file.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent(
                "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.action.SAVE",
                null,
                this,
                Audio597016_PlaylistManager.class );

        saveIntent.putExtra(
                "com.sampledev.songs.ikhits.PlaylistManager.extra.FILENAME",
                "Audio597016_playlist.json" );

        Audio597016_PlaylistManager.setCurrentPlaylist( playlist );

        startService( saveIntent );
    }

    private void updateModeIcons()
    {
        // Redraws both indicators from the resolved modes, which prefer the saved preferences.
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    // Stop blinking and show the current time
    private void resetBlink()
    {
        // Acts only once the time view has been looked up, since restoring that view's visibility
        // is part of stopping the blink.
        if ( currentTimeBlinker != null
                && timeCurrentView != null )
        {
            currentTimeBlinker.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public final void onTrackClick( final int position )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row
        // starts that track.
        if ( position < 0 )
            return;

        playTrack( position );
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id selects the action and its
     * item id carries the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu( final ContextMenu menu,
                                                final int contextMenuItemIndex )
    {
        if ( playlist != null
                && playlist.isValidIndex( contextMenuItemIndex ) )
        {
            final AudioItem item =
                    playlist.getItem( contextMenuItemIndex );
            if ( item != null )
            {
                // Track info is offered only when an item exists at that index; the ringtone entry
                // also needs a phone radio.
                menu.setHeaderTitle( item.title );

                // Track info
                menu.add( 6,
                        contextMenuItemIndex,
                        0,
                        R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if ( ringtoneAllowed
                    && hasCellularRadio() )
                menu.add( 1,
                        contextMenuItemIndex,
                        0,
                        R.string.audio_context_menu_ringtone );
            if ( notificationAllowed )
                menu.add( 2,
                        contextMenuItemIndex,
                        0,
                        R.string.audio_context_menu_notification_sound );
            if ( alarmAllowed )
                menu.add( 3,
                        contextMenuItemIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound );
            if ( shareAllowed )
                menu.add( 4, contextMenuItemIndex, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The title and type strings reported through the base activity's analytics hooks.
        return getString( R.string.Audio597016_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of the app's activities, the same array onCreate searches to find
        // activityIndex.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation is reachable only under the material theme type.
        return appHelper.isThemeType( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // Request code 50 marks a return from the write-settings screen opened by
        // requestWriteSettings. If writing is now allowed and a request is pending, it resumes
        // through requestSetAs, which may still need storage permission; otherwise the pending
        // pair is cleared. Every code is then passed on to the base class.
        if ( requestCode == 50 ) {
            // Returning from the write settings screen
            if ( canWriteSettings() ) {
                if ( pendingPermissionRequest != -1
                        && pendingTrackIndex != -1 )
                {
                    requestSetAs( pendingPermissionRequest,
                            pendingTrackIndex );
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as intent actions.
     * Previous and next drive the service when it is on this list; otherwise they only move this
     * list's current position.
     */
    @Override
    public void onClick( final View view )
    {
        if ( view == null )
            return;

        switch ( view.getId() ) {
            case R.id.play:
            {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist, so pressing play after stepping with previous or next starts
                // the selected track.
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;

                    final Intent intent
                            = new Intent( audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );

                    intent.putExtra( "com.sampledev.songs.ikhits.extra.TRACK_INDEX",
                            ( playlist != null )
                                    ? playlist.getCurrentIndex()
                                    : 0 );
                    intent.putExtra( "com.sampledev.songs.ikhits.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                }
                break;
            }
            case R.id.pause:
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                break;
            }
            case R.id.prev:
            {
                // Previous track
                if ( isPlayingThisPlaylist() )
                {
                    startService( new Intent( audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    // Without the service on this list only the current position moves and the
                    // list redraws its highlight; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText( this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG )
                            .show();
                break;
            }
            case R.id.next:
            {
                // Next track
                if ( isPlayingThisPlaylist() )
                {
                    startService( new Intent( audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceType.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText( this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG )
                            .show();
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggle the playlist shuffle mode
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycle the repeat mode
                switch ( getRepeatMode() )
                {
                    // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches the track context menu: the item id is the track index and the group id the
     * action, and an id of -1 or an unknown group goes to the base class. Actions that need the
     * cache service call it directly when bound, or else build an intent that is started once at
     * the end.
     */
    @Override
    public boolean onContextItemSelected( final MenuItem item )
    {
        final int index = item.getItemId();
        if ( index == -1 )
            return super.onContextItemSelected( item );

        final int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; preparing that dialog is what
        // starts the metadata fetch.
        if ( groupId == 6 )
        {
            // Track info
            if ( playlist != null )
            {
                final AudioItem audioItem = playlist.getItem( index );
                if ( audioItem != null )
                {
                    pendingItem = audioItem;
                    showDialog( 3 );
                }
            }
            return true;
        }

        Intent serviceIntent = null;

        switch ( groupId )
        {
            case 1:  // ringtone
            {
                if ( ringtoneAllowed )
                {
                    // On API 23 and up the app must first be allowed to write system settings.
                    // requestWriteSettings asks for that and resumes later; otherwise requestSetAs
                    // goes straight on to the storage permission.
                    if ( canWriteSettings() )
                        requestSetAs( 1, index );
                    else
                        requestWriteSettings( 1, index );
                }
                break;
            }
            case 2:  // notification
            {
                if ( notificationAllowed )
                {
                    if ( canWriteSettings() )
                        requestSetAs( 2, index );
                    else
                        requestWriteSettings( 2, index );
                }
                break;
            }
            case 3:  // alarm
            {
                if ( alarmAllowed )
                {
                    if ( canWriteSettings() )
                        requestSetAs( 3, index );
                    else
                        requestWriteSettings( 3, index );
                }
                break;
            }
            case 4:  // share
            {
                if ( shareAllowed )
                {
                    Intent intent = null;
                    if ( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( index );

                        if ( audioItem != null )
                        {
                            // Share text for the long-pressed track; describeTrack already wraps
                            // it in listening_to.
                            final String dynamicText = describeTrack( audioItem );

                            String staticText;
                            // An empty text falls back to listening_to with the activity's title,
                            // looked up through activityIndex.
                            if ( dynamicText.length() == 0 )
                                staticText
                                        = getString( R.string.listening_to,
                                        ActivityTitles.getTitle( this, activityIndex ) );
                            else
                                staticText = dynamicText;

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, staticText );
                        }
                        else
                            Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG )
                                    .show();
                    }
                    else
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG )
                                .show();

                    if ( intent != null )
                        startActivity( intent );
                }
                break;
            }
            case 11:  // download and play
            {
                if ( playlist != null )
                {
                    final AudioItem audioItem = playlist.getItem( index );
                    // Download and play applies only to downloadable items that are not live
                    // streams; other items are silently skipped.
                    if ( audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream() )
                    {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // because PendingIntents built from equal intents with the same code would
                        // be reused rather than kept distinct.
                        final int requestCode = RequestCodeGenerator.next();
                        final String trackName = audioItem.title;

                        // Intent to start playback once the download is done
                        final Intent playIntent = new Intent( "com.sampledev.songs.ikhits.audio.action.PLAY",
                                null, this, AudioService.class );
                        // The play intent names the track, the player type, the playlist id and
                        // the manager prefix, and carries a PendingIntent that reloads this
                        // activity's playlist file.
                        playIntent.putExtra( "com.sampledev.songs.ikhits.extra.TRACK_INDEX", index );
                        playIntent.putExtra( "com.sampledev.songs.ikhits.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null )
                            playIntent.putExtra( "com.sampledev.songs.ikhits.extra.PLAYLIST_ID", playlist.id );
                        playIntent.putExtra( "com.sampledev.songs.ikhits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio597016_PlaylistManager.getPrefix() );
                        if ( trackName != null && !trackName.isEmpty() )
                            playIntent.putExtra( "com.sampledev.songs.ikhits.extra.TITLE", trackName );

                        final Intent loadIntent = Audio597016_PlaylistManager.createLoadIntent( this,
                                "Audio597016_playlist.json" );
                        playIntent.putExtra( "com.sampledev.songs.ikhits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );

                        final PendingIntent pendingIntent
                                = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if ( pendingIntent != null )
                        {
                            // A bound cache service starts the download directly with the
                            // PendingIntent. Otherwise a DOWNLOAD intent with autoplay on carries
                            // the same PendingIntent to the cache service.
                            if ( cacheService != null )
                                cacheService.download( audioItem.uri, false, true, pendingIntent );
                            else
                            {
                                final Intent downloadIntent = new Intent(
                                        "com.zalrefen.songs.ikhits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                downloadIntent.putExtra( "com.zalrefen.songs.ikhits.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.zalrefen.songs.ikhits.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.zalrefen.songs.ikhits.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( downloadIntent );
                            }
                        }
                        else
                            Toast.makeText( this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG )
                                    .show();
                    }
                }
                break;
            }
            case 12:  // download
            {
                if ( playlist != null )
                {
                    final AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream() )
                    {
                        // Download without playing: when unbound, a DOWNLOAD intent with autoplay
                        // off is kept for the start at the end of the method; when bound, the URI
                        // is queued directly.
                        if ( cacheService == null )
                        {
                            serviceIntent = new Intent(
                                    "com.zalrefen.songs.ikhits.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            serviceIntent.putExtra( "com.zalrefen.songs.ikhits.extra.FROM_URI", audioItem.uri );
                            serviceIntent.putExtra( "com.zalrefen.songs.ikhits.extra.AUTOPLAY", false );
                        }
                        else
                            cacheService.queueDownload( audioItem.uri );
                    }
                }
                break;
            }
            case 13:  // cancel download
            {
                // Cancelling needs the bound service's cache map and applies only to items that
                // are queued or downloading. The cancel intent names the URI, the current time and
                // the open cache file.
                if ( playlist != null && cacheService != null )
                {
                    final AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null )
                    {
                        final String uri = audioItem.uri;
                        if ( cacheService.cacheMap != null && uri != null && uri.length() > 0 )
                        {
                            final CacheItem.Status status = cacheService.cacheMap.getStatus( uri );
                            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
                            {
                                final Intent cancelIntent = new Intent(
                                        "com.zalrefen.songs.ikhits.FileDownloader.action.CANCEL",
                                        null,
                                        cacheService.getApplicationContext(),
                                        FileDownloader.class );
                                cancelIntent.putExtra( "com.zalrefen.songs.ikhits.extra.FROM_URI", uri );
                                cancelIntent.putExtra( "com.zalrefen.songs.ikhits.extra.TIMESTAMP",
                                        System.currentTimeMillis() );
                                cancelIntent.putExtra( "com.zalrefen.songs.ikhits.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName );
                                cacheService.startService( cancelIntent );
                            }
                        }
                    }
                }
                break;
            }
            case 14:  // play from cache
            case 15:  // play from web
            {
                playTrack( index );
                break;
            }
            case 16:  // pause
            {
                // Pause and stop act only on the track the service is currently playing from this
                // list; they zero the resume position and switch auto-resume off before the action
                // is sent.
                if ( audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( index ) )
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume( false );
                    serviceIntent = new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                }
                break;
            }
            case 17:  // stop
            {
                if ( audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( index ) )
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume( false );
                    serviceIntent = new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                }
                break;
            }
            case 18:  // clear bookmark
            {
                if ( audioService != null
                        && playlist != null )
                {
                    boolean reset = false;
                    // Clearing the bookmark of the playing track also seeks it to the start; for
                    // any other track only the stored bookmark is reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if ( playlist.matches( audioService.getPlaylist() )
                            && playlist.isCurrentIndex( index ) )
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null )
                            cacheService.setBookmarkPosition( playlist.getItemPath( index ), 0 );
                        reset = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setBookmarkPosition( playlist.getItemPath( index ), 0 );
                        reset = true;
                    }

                    if ( reset )
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:  // delete from cache
            {
                if ( playlist != null )
                {
                    final AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null )
                    {
                        // Delete from cache: a direct call when bound, otherwise a DELETE intent
                        // started below.
                        if ( cacheService == null )
                        {
                            serviceIntent = new Intent(
                                    "com.zalrefen.songs.ikhits.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            serviceIntent.putExtra( "com.zalrefen.songs.ikhits.extra.FROM_URI", audioItem.uri );
                        }
                        else
                            cacheService.deleteItem( audioItem.uri );
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected( item );
        }

        // The single deferred start, used by the unbound download and delete paths and by pause
        // and stop.
        if ( serviceIntent != null )
            startService( serviceIntent );

        return true;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        // Builds the screen: inflates the control bar, wires the clicks, sets up the list, finds
        // this activity's index, restores saved state and then obtains the playlist. Binding waits
        // until onStart, so the playlist code here runs without a service.
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio597016_activity_title );

        // Inflate the media controls stub
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            // NO_ID keeps the inflated layout's own id; if inflation returns nothing, the stub is
            // hidden.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
                stub.setVisibility( View.GONE );
        }

        // Give clickable views a click listener
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );

        recyclerView.setLayoutManager( layoutManager );

        // Find this activity in the activity class list
        if ( activityIndex == -1 )
        {
            final String[] classList = getResources()
                    .getStringArray( R.array.activity_000_classes );

            final String activityClassName = getClass().getName();
            final String packagePrefix = getPackageName() + ".";

            int classIndex = -1;
            // Entries are class names relative to the package, so for package p the entry
            // Audio597016 matches p.Audio597016; no match leaves -1.
            for ( int i = 0; i < classList.length; i += 1 )
                if ( activityClassName.equals( packagePrefix + classList[i] ) )
                {
                    classIndex = i;
                    break;
                }

            activityIndex = classIndex;
        }

        boolean restoringTrackInfo;
        if ( savedInstanceState != null )
        {
            // These keys mirror the ones written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState
                    .getParcelable( "GettingTrackInfo" );
            // An item whose info was still being fetched also counts as restoring track info,
            // which changes the load age below.
            if ( pendingItem != null )
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState
                    .getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState
                    .getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState
                    .getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState
                    .getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState
                    .getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState
                    .getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState
                    .getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitleText( statusText );

            // Should we start the refresh progress spinner
            // as soon as the action is ready?
            startProgressWhenReady
                    = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

            // Should the options menu contain a refresh action?
            needRefreshAction
                    = savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable
                    = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            restoringTrackInfo = false;

        final Intent intent = getIntent();
        if ( intent != null )
        {
            // -1 means the launching intent asked for no auto-play.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
        }

        refreshPending = false;

        // If the manager is already loading, its result will arrive by broadcast, so only the
        // expandable flag and the spinner are set up; otherwise the playlist is loaded or built
        // now.
        if ( !Audio597016_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this );
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // Reload if older than a day, or always when restoring track info
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else
            {
                // Build the playlist from the resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.playlistId = "Audio597016/playlist_0";
                expander.expanderState = Playlist.PlaylistExpander.ExpanderState.STATIC_TRACKS;

                final Resources resources = getResources();
                expander.addTracks(
                        resources.getStringArray( R.array.Audio597016_track_files ),
                        resources.getStringArray( R.array.Audio597016_track_titles ),
                        resources.getStringArray( R.array.Audio597016_track_descriptions ),
                        resources.getStringArray( R.array.Audio597016_track_types ) );

                expander.autoLoadType = Playlist.AutoLoadType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.senderClass = getClass().getName();

                playlist = expander.build();

                // The service is not bound yet at this point, so refreshAdapter only fills the
                // list, and any auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // After recreation these flags were already restored from the saved state.
            if ( savedInstanceState == null )
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this );

            if ( Audio597016_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }

        // Volume buttons adjust the music volume
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        final Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
                .getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();
        // -1 takes the primary color from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyColorTheme( -1 );
    }

    @Override
    protected Dialog onCreateDialog( final int id )
    {
        // Creates the two managed dialogs: 2 is the track info dialog and 3 the indeterminate
        // progress shown while metadata loads. Their content is filled by onPrepareDialog, which
        // runs before each showing.
        Dialog dialog;
        switch ( id )
        {
            case 2:
            {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialogInterface,
                                    final int i )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialogInterface )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }
            case 3:
            {
                final ProgressDialog dlg = new ProgressDialog( this );
                dialog = dlg;
                dlg.setMessage( getString( R.string.getting_track_info ) );
                dlg.setIndeterminate( true );
                dlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialogInterface )
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new one; without a task the cancel does
                        // nothing more.
                        if ( pendingTask != null )
                        {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            }
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        // Inflates the options menu. Share is forced into the toolbar when enabled, and refresh is
        // kept only for manager-backed playlists; a refresh requested before the menu existed
        // starts its spinner now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuEnabled )
        {
            final MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
            menu.removeItem( R.id.share );

        // Show the refresh option?
        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad in the same layout when the base activity signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onDestroy()
    {
        // Cancel any long-running tasks
        if ( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        // Items that are handled return true. Unhandled ones, and the shuffle items, whose handled
        // flag stays false, also reach the base class.
        boolean handled;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // Only shows a toast saying there is no current track.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so the list can return to it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat choices need a playlist; without one they are left to the base class.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                // Share text prefers what the service is playing: its now-playing text, unless
                // that is no_track, wrapped in listening_to, plus a shareable URI. Without a
                // prepared service it describes this playlist's current track, and with nothing at
                // all it names the activity.
                String dynamicText = "";
                if ( audioService != null
                        && audioService.isPrepared() )
                {
                    final String trackText = audioService.getNowPlayingText();
                    if ( trackText != null
                            && trackText.length() > 0
                            && !trackText.equals( getString( R.string.no_track ) ) )
                        dynamicText = getString( R.string.listening_to, trackText );
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null
                            && currentItem.isUriShareable() )
                    {
                        if ( dynamicText.length() > 0 )
                            dynamicText = dynamicText + " ";
                        dynamicText = dynamicText + currentItem.uri;
                    }
                }
                else if ( playlist != null
                        && playlist.getCurrentIndex() != -1 )
                {
                    dynamicText = describeTrack( playlist.getCurrentItem() );
                }

                String staticText;
                if ( dynamicText.length() == 0 )
                    staticText
                            = getString( R.string.listening_to,
                            ActivityTitles.getTitle( this, activityIndex ) );
                else
                    staticText = dynamicText;

                final Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, staticText );
                startActivity( shareIntent );

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position whenever the activity leaves the foreground.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog )
    {
        // Fills dialog 2 from the trackInfo fields; for dialog 3 it starts the metadata fetch,
        // which ends in showTrackInfo.
        super.onPrepareDialog( id, dialog );

        if ( id == 2 )
        {
            // The fields are filled only while showingTrackInfo is set. Each section's heading,
            // divider and text are shown together when its string is non-empty and hidden together
            // otherwise.
            if ( showingTrackInfo && trackInfoView != null )
            {
                final TextView titleView
                        = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleView != null )
                {
                    titleView.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            ? trackInfoTitle
                            : getString( R.string.track_has_no_title ) );
                }

                final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                final View artistLine = trackInfoView.findViewById( R.id.artist_line );
                final TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistView != null )
                    {
                        artistView.setText( trackInfoArtist );
                        artistView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistView != null )
                        artistView.setVisibility( View.GONE );
                }

                final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                final View albumLine = trackInfoView.findViewById( R.id.album_line );
                final TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumView != null )
                    {
                        albumView.setText( trackInfoAlbum );
                        albumView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumView != null )
                        albumView.setVisibility( View.GONE );
                }

                final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                final View yearLine = trackInfoView.findViewById( R.id.year_line );
                final TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearView != null )
                    {
                        yearView.setText( trackInfoYear );
                        yearView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearView != null )
                        yearView.setVisibility( View.GONE );
                }

                final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                final TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastView != null )
                    {
                        shoutcastView.setText( trackInfoShoutcast );
                        shoutcastView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastView != null )
                        shoutcastView.setVisibility( View.GONE );
                }

                final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                final TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionView != null )
                    {
                        descriptionView.setText( trackInfoDescription );
                        descriptionView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        // The saved scroll offset is posted to the scroll view so it is applied
                        // after the new text has been laid out.
                        if ( scrollView != null )
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionView != null )
                        descriptionView.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == 3 )
        {
            // Start the background task that fetches the track info
            final AudioItem item = pendingItem;
            if ( item != null )
            {
                // A live stream is queried through the stream metadata task only when isNewHtml
                // accepts its URI; otherwise the dialog goes straight to the empty metadata.
                if ( item.type.isLiveStream() )
                {
                    if ( isNewHtml( item.uri ) )
                    {
                        pendingItem = item;
                        final MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded( final TrackMetadata metadata )
                            {
                                showTrackInfo( item, metadata );
                            }
                        };
                        final ShoutcastMetadataTask task = new ShoutcastMetadataTask( listener );
                        pendingTask = task;
                        task.execute( item.uri );
                        return;
                    }
                    showTrackInfo( item, TrackMetadata.empty() );
                    return;
                }

                pendingItem = item;
                final MetadataTask.Listener listener = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataLoaded( final TrackMetadata metadata )
                    {
                        showTrackInfo( item, metadata );
                    }
                };

                // Bundled assets are read through a file descriptor. The path joins the playlist's
                // audio folder and the item's URI, so folder music and file a.mp3 give
                // music/a.mp3; without a folder the file name is used alone.
                if ( item.isAsset() )
                {
                    final AssetMetadataTask task = new AssetMetadataTask( listener );
                    pendingTask = task;
                    try
                    {
                        final String fileName = item.uri;
                        final String audioFolder = playlist.audioFolder;
                        final String path = ( audioFolder != null && !"".equals( audioFolder ) )
                                ? audioFolder + "/" + fileName
                                : fileName;
                        task.execute( getAssets().openFd( path ) );
                        return;
                    }
                    catch ( final IOException exc )
                    {
                        // An unreadable asset still shows the dialog with the item's title and
                        // description, using null metadata.
                        exc.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        // Show what we know without the file's metadata
                        if ( uiHandler != null )
                            uiHandler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog( 3 );
                                    setTrackInfo( item, null );
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            } );
                        return;
                    }
                }

                // Any other item is fetched from its URI.
                final UrlMetadataTask task = new UrlMetadataTask( listener );
                pendingTask = task;
                task.execute( item.uri );
                return;
            }

            // Nothing to fetch, so close the progress dialog
            if ( uiHandler != null )
                uiHandler.post( new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog( 3 );
                    }
                } );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( final Menu menu )
    {
        // Check the menu item for the playlist shuffle mode
        final MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenu != null )
        {
            final SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if ( shuffleSubmenu != null )
            {
                final MenuItem item = shuffleSubmenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null )
                    item.setChecked( true );
            }
        }

        // Check the menu item for the repeat mode
        final MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
        if ( repeatMenu != null )
        {
            final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if ( repeatSubmenu != null )
            {
                int checkableItem = R.id.repeat_mode_off;
                switch ( getRepeatMode() )
                {
                    case ONE_TRACK:
                        checkableItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem item = repeatSubmenu.findItem( checkableItem );
                if ( item != null )
                    item.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions,
                                            final int[] grantResults )
    {
        // Request codes 1 to 3 are the setting values requestSetAs used. A first result of granted
        // applies the stored track; anything else does nothing. The pending pair is cleared after
        // every result, including other codes.
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a manager-backed playlist the ad is refreshed and the manager's status
        // decides what happens next. An EXPANDED status starts a new expansion, a SAVED one starts
        // a load that accepts copies up to a day old, and other statuses do nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            final PlaylistStatus playlistStatus
                    = Audio597016_PlaylistManager.readStatus( this );

            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( playlistStatus == PlaylistStatus.SAVED )
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
        }
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is keeping an instance; onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( final Bundle outState )
    {
        // Writes the track info state, the status text and the menu flags that onCreate reads
        // back. The dialog's scroll offset is taken from the live dialog only while it is showing;
        // otherwise no offset is written and onCreate defaults it to 0.
        super.onSaveInstanceState( outState );
        if ( pendingItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo
                && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );

        outState.putBoolean( "NeedRefreshAction", needRefreshAction );

        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reconnects what onStop released: the audio binding unless one exists or is pending, the
        // cache binding, each of the three local receivers once, and finally the controls.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the audio service so we know when playback state changes
        if ( !serviceBound && !bindPending )
        {
            bindPending = true;
            // The START action and player type 0 travel on the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent( "com.sampledev.songs.ikhits.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            intent.putExtra( "com.sampledev.songs.ikhits.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache service is bound on every start, matching the unbind in onStop, which has no
        // condition.
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        // Register for broadcasts from the audio service
        if ( audioReceiver == null )
        {
            final IntentFilter intentFilter = new IntentFilter( "com.sampledev.songs.ikhits.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver( audioReceiver, intentFilter );
        }

        // Register for broadcasts from the ringtone service
        if ( ringtoneReceiver == null )
        {
            final IntentFilter intentFilter = new IntentFilter( "com.sampledev.songs.ikhits.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
        }

        // Register for broadcasts from the playlist manager
        if ( playlistReceiver == null )
        {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
        }

        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releases what onStart acquired. A manager-backed playlist is saved unless a save is
        // already running, and the cache sync task is cancelled.
        if ( playlistExpandable
                && !Audio597016_PlaylistManager.isSaving( this ) )
        {
            savePlaylist();
        }

        if ( syncTask != null )
        {
            syncTask.cancel( true );
            syncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is undone too.
        if ( serviceBound || bindPending ) {
            unbindService( audioConnection );
            serviceBound = false;
            bindPending = false;
        }
        unbindService( cacheConnection );

        // Unregister broadcast receivers
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed because, with the receivers unregistered, a refresh result
        // arriving while stopped is not received.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( final int vibrantColor, final int primaryColor )
    {
        // Style the music controls background with the swatch color
        if ( vibrantColor != -1 )
        {
            toolbarColor = vibrantColor;
            final LinearLayout controlsLayout
                    = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null )
                controlsLayout.setBackgroundColor( toolbarColor );
        }

        applyColorTheme( primaryColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio list layout to the base activity's content hook.
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
        }
    }

    // Receives playlist manager state changes
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            // Reacts to playlist manager results. A loaded or expanded playlist replaces the
            // activity's list but keeps the modes chosen here. Not-loaded starts an expansion, and
            // an error with the ERROR_EXPANDING status stops the spinner.
            final String intentAction = intent.getAction();
            if ( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals( intentAction ) )
            {
                // Hand the new playlist to the service only if it isn't playing another one
                boolean updateService = true;
                // Decided before the playlist is replaced: the service gets the new list only if
                // it is bound and has either no playlist or one matching the old list, so a
                // service playing another screen's list is left alone.
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) )
                    updateService = false;

                // Keep the modes set in this activity
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio597016_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshAdapter();
                    updateModeIcons();
                    // Saving right away writes the activity's modes into the playlist file.
                    savePlaylist();
                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused )
                        startBlinker();
                }
                return;
            }
            if ( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( intentAction ) )
            {
                // No saved playlist, so build it
                expandPlaylist();
                return;
            }
            if ( "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( intentAction ) )
            {
                boolean updateService = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) )
                    updateService = false;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio597016_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshAdapter();
                    updateModeIcons();
                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }
                }
                // Called even when no playlist came back, so this broadcast always stops the
                // spinner.
                hideRefreshAction();
                return;
            }
            // Taken together, the two tests match only the error action.
            if ( !"com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals( intentAction )
                    && "com.sampledev.songs.ikhits.Audio597016.PlaylistManager.broadcast.ERROR"
                    .equals( intentAction ) )
            {
                final String statusString
                        = intent.getStringExtra( "com.sampledev.songs.ikhits.PlaylistManager.extra.STATUS" );

                if ( statusString != null )
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            // Turns audio service broadcasts into control bar updates, but only while the service
            // is on this activity's playlist, so events from another list leave this screen
            // untouched.
            final String intentAction = intent.getAction();

            // Only handle events for our own playlist
            if ( !isPlayingThisPlaylist() )
                return;

            if ( "com.sampledev.songs.ikhits.broadcast.STATE_CHANGED".equals( intentAction ) ) {
                final String stateAsString
                        = intent.getStringExtra( "com.sampledev.songs.ikhits.extra.STATE" );

                // Each state sets the play or pause button and the blink. Preparing shows pause
                // and zeroes the time, stopped resets the bar and blanks a track title, playing
                // refreshes everything, and paused shows play and starts blinking. The list is
                // redrawn after every state change.
                switch ( AudioService.State.valueOf( stateAsString ) ) {
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitleText( audioService.getNowPlayingText() );
                        updatePlayPauseVisibility( true );
                        resetBlink();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility( false );
                        resetBlink();
                        if ( statusText != null
                                && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitleText( "" );
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseVisibility( true );
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility( false );
                        startBlinker();
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar and the time only after the seek bar has been
            // looked up.
            if ( "com.sampledev.songs.ikhits.broadcast.POSITION_CHANGED".equals( intentAction ) ) {
                if ( seekBar != null ) {
                    final int position = intent.getIntExtra( "com.sampledev.songs.ikhits.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( formatTime( position ) );
                }
                return;
            }
            // Empty text shows no_track; non-empty text is blanked when playback has stopped and a
            // track title is still showing.
            if ( "com.sampledev.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) ) {
                String trackText = intent.getStringExtra( "com.sampledev.songs.ikhits.extra.NOW_PLAYING_TEXT" );
                if ( trackText != null && trackText.length() != 0 ) {
                    // Don't show stale text once playback has stopped
                    if ( audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals( getString( R.string.no_track ) ) )
                        trackText = "";
                } else {
                    trackText = getString( R.string.no_track );
                }
                setTrackTitleText( trackText );
                return;
            }
            // As in the playlist receiver, the two tests match only the error action, whose
            // message then replaces the title.
            if ( !"com.sampledev.songs.ikhits.broadcast.TRACK_CHANGED".equals( intentAction )
                    && "com.sampledev.songs.ikhits.broadcast.ERROR".equals( intentAction ) ) {
                final String errorMessage = intent.getStringExtra( "com.sampledev.songs.ikhits.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                    setTrackTitleText( errorMessage );
            }
        }
    }

    // Brings the cached state of the playlist items up to date
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground uses it without a check.
         */
        Audio597016 activity;

        /**
         * For each item of the activity's playlist, brings the cache service's records in line
         * with the files on storage and with what the service is playing, stopping early if
         * cancelled. It returns true when any record changed, so that onPostExecute redraws the
         * list.
         */
        @Override
        protected final Object doInBackground( final Object[] params )
        {
            boolean needRefresh = false;
            if ( activity.playlist != null && activity.cacheService != null )
            {
                final String state = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because only the existence of files
                // is tested here.
                final boolean isAvailable = Environment.MEDIA_MOUNTED.equals( state )
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state );

                final boolean allowCache = ConnectivityCheck.isCachingAllowed();

                if ( activity.audioService != null )
                {
                    // When the service plays another list, no item here counts as current, so
                    // stale playing or streaming records get stopped.
                    final boolean isPlayingThisPlaylist
                            = activity.playlist.matches( activity.audioService.getPlaylist() );
                    final AudioItem currentItem;
                    if ( isPlayingThisPlaylist )
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    final int count = activity.playlist.size();
                    needRefresh = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        final AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            final String path = item.uri;
                            boolean isCurrentlyPlayingTrack;
                            if ( currentItem != null && item.uri != null && currentItem.uri != null )
                                isCurrentlyPlayingTrack = AudioItem.normalizeUri( item.uri )
                                        .equalsIgnoreCase( AudioItem.normalizeUri( currentItem.uri ) );
                            else
                                isCurrentlyPlayingTrack = false;

                            if ( activity.cacheService.isItemCached( path ) )
                            {
                                final CacheItem cachedItem = activity.cacheService.getItem( path );
                                // A local record whose file is gone, or whose storage is
                                // unavailable, loses its local flag.
                                if ( cachedItem.local )
                                {
                                    // The cached file has gone missing
                                    if ( !( isAvailable && activity.cacheFileExists( cachedItem.fileName ) ) )
                                    {
                                        activity.cacheService.setItemFlag( path, false );
                                        needRefresh = true;
                                    }
                                }
                                else if ( cachedItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    if ( isAvailable && activity.cacheFileExists( cachedItem.fileName ) )
                                        activity.cacheService.setItemFlag( path, true );
                                    else
                                        activity.cacheService.setItemStatus( path, CacheItem.Status.NONE );
                                    needRefresh = true;
                                }

                                final CacheItem.Status status = cachedItem.status;
                                // Queued items are queued again when caching is allowed, except
                                // undownloadable items and live streams.
                                if ( allowCache && status == CacheItem.Status.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                        activity.cacheService.queueDownload( item.uri );
                                }
                                else if ( ( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING )
                                        && ( !isPlayingThisPlaylist || !isCurrentlyPlayingTrack ) )
                                {
                                    // What we thought was playing no longer is
                                    activity.cacheService.setItemStatus( path, CacheItem.Status.STOPPED );
                                    needRefresh = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched in any other
                            // state.
                            if ( isPlayingThisPlaylist && isCurrentlyPlayingTrack )
                            {
                                final CacheItem.Status status;
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        status = CacheItem.Status.STREAMING;
                                    else
                                        status = CacheItem.Status.PLAYING;
                                }
                                else
                                {
                                    if ( !activity.audioService.isPaused() )
                                        continue;
                                    status = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus( path, status );
                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only file presence is checked. Present local files are
                    // skipped, missing ones lose the flag, and downloaded records become local or
                    // fall back to NONE.
                    final int count = activity.playlist.size();
                    needRefresh = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        final AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            final String path = item.uri;
                            if ( activity.cacheService.isItemCached( path ) )
                            {
                                final CacheItem cachedItem = activity.cacheService.getItem( path );
                                if ( cachedItem.local )
                                {
                                    if ( isAvailable && activity.cacheFileExists( cachedItem.fileName ) )
                                        continue;
                                    activity.cacheService.setItemFlag( path, false );
                                }
                                else
                                {
                                    if ( cachedItem.status != CacheItem.Status.DOWNLOADED )
                                        continue;
                                    if ( isAvailable && activity.cacheFileExists( cachedItem.fileName ) )
                                        activity.cacheService.setItemFlag( path, true );
                                    else
                                        activity.cacheService.setItemStatus( path, CacheItem.Status.NONE );
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        /**
         * Nothing is undone on cancel; the list is simply not refreshed.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( final Object isRefreshNeeded )
        {
            // Runs on the main thread and skips the redraw if the task was cancelled or nothing
            // changed.
            final Boolean refresh = (Boolean) isRefreshNeeded;
            if ( !isCancelled()
                    && refresh
                    && activity.recyclerView != null )
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
