package com.zalrefen.songs.ikhits;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order, shuffle and repeat modes and current track.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AutoLoadType { AUTOMATIC, MANUAL }

    /** A MANUAL advance is the user's; an AUTOMATIC one follows the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String senderClass;
    public String audioFolder;
    public String artist;
    public String genre;
    public String album;
    public String coverArt;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Track indexes in shuffled order; followed while the shuffle mode is SHUFFLE. */
    public List<Integer> playOrder = new ArrayList<Integer>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AutoLoadType autoLoadType = AutoLoadType.AUTOMATIC;
    public PlaylistStatus loadState = PlaylistStatus.UNKNOWN;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Stays at -1 until a track is chosen; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the store loaded.
     */
    public Playlist(Store store, Context context) {
        final JSONObject json = store.json;
        id = text(json, "id");
        name = text(json, "name");
        senderClass = text(json, "senderClass");
        audioFolder = text(json, "audioFolder");
        artist = text(json, "artist");
        genre = text(json, "genre");
        album = text(json, "album");
        coverArt = text(json, "coverArt");
        // valueOf throws IllegalArgumentException for a saved name that no longer matches a
        // constant.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        autoLoadType = AutoLoadType.valueOf(json.optString("autoLoadType", autoLoadType.name()));
        // Not checked against the item count; a value out of range makes getCurrentItem return
        // null.
        currentIndex = json.optInt("currentIndex", -1);
        loadState = PlaylistStatus.FRESH;
        final JSONArray itemArray = json.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            final JSONObject itemJson = itemArray.optJSONObject(i);
            final AudioItem item = new AudioItem();
            item.title = text(itemJson, "title");
            item.album = text(itemJson, "album");
            item.artist = text(itemJson, "artist");
            item.year = text(itemJson, "year");
            item.uri = text(itemJson, "uri");
            item.description = text(itemJson, "description");
            item.type = AudioItem.Type.valueOf(itemJson.optString("type", item.type.name()));
            items.add(item);
        }
        final JSONArray orderArray = json.optJSONArray("playOrder");
        for (int i = 0; orderArray != null && i < orderArray.length(); i++) {
            playOrder.add(orderArray.optInt(i));
        }
    }

    private static String text(JSONObject json, String key) {
        // A missing key and a JSON null both read as null instead of an empty string.
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            // org.json's put drops a key whose value is null, so null fields are left out and read
            // back as null by text().
            itemArray.put(new JSONObject().put("title", item.title).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("uri", item.uri)
                    .put("description", item.description).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("senderClass", senderClass)
                .put("audioFolder", audioFolder).put("artist", artist).put("genre", genre)
                .put("album", album).put("coverArt", coverArt).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("autoLoadType", autoLoadType.name())
                .put("currentIndex", currentIndex).put("items", itemArray)
                .put("playOrder", new JSONArray(playOrder));
    }

    /**
     * Whether the playlist is kept by the playlist manager, which can expand it again, rather than
     * built from the resources on each start.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are shared with the audio service and changed on the main thread only.
     */
    public static void checkState() {
        // A thread without a looper gets null from myLooper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is changed off the main thread");
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** What the player opens for the track: its asset path or its web address. */
    public String getItemPath(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.getPath(audioFolder) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist: same id. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** Puts all tracks in a new random play order. */
    public void shuffle() {
        // Replaces the list rather than reordering it, so a caller holding the old list keeps the
        // old order.
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A play order whose size differs from the item count, after tracks are added or
            // removed, is shuffled afresh, which loses the old order.
            if (playOrder == null || playOrder.size() != size()) {
                shuffle();
            }
            return playOrder;
        }
        // Sequential order is built fresh on each call, so changing it does not touch playOrder.
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. An automatic advance stays on
     * the track in ONE_TRACK mode; past the last track ALL_TRACKS and ONE_TRACK wrap to the first,
     * and OFF stays and returns -1.
     */
    public int next(AdvanceType advanceType) {
        if (size() == 0) {
            return -1;
        }
        // Only an automatic advance repeats one track; a manual next in ONE_TRACK mode moves on
        // and wraps like ALL_TRACKS.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        final List<Integer> order = order();
        // A current index that is missing from the order, such as -1, gives position 0, the first
        // track in play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                // The current index is left unchanged, e.g. on track 2 of 3 in sequential order.
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * the repeat modes wrap to the last one, and OFF stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        final List<Integer> order = order();
        int position = order.indexOf(currentIndex) - 1;
        // indexOf gave -1, meaning the current track is not in the order, so play starts at the
        // first track.
        if (position == -2) {
            position = 0;
        } else if (position < 0) {
            // Wraps when on the first track, e.g. order [2, 0, 1] with current 2 goes to index 1.
            position = (repeatMode == RepeatMode.OFF) ? 0 : order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays. The manager's expand can be cancelled from another
     * thread; a cancelled expand stops adding tracks.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

        public String playlistId;
        public String name;
        public String artist;
        public String genre;
        public String album;
        public String coverArt;
        public String senderClass;
        public AutoLoadType autoLoadType = AutoLoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel from another thread is seen by the expanding thread.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that comes before the expand is kept, and no tracks are added.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem item = new AudioItem();
                item.uri = files[i];
                // Missing titles and descriptions are null, and a missing type keeps the item's
                // default.
                item.title = i < titles.length ? titles[i] : null;
                item.description = i < descriptions.length ? descriptions[i] : null;
                if (i < types.length) {
                    // An unknown type name throws IllegalArgumentException and stops the expand
                    // while its state is RUNNING.
                    item.type = AudioItem.Type.valueOf(types[i]);
                }
                // Each call appends, so expanding twice adds the tracks twice.
                items.add(item);
            }
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.coverArt = coverArt;
            playlist.senderClass = senderClass;
            playlist.autoLoadType = autoLoadType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadState = PlaylistStatus.EXPANDED;
            // A copy, so later expands do not change a playlist that is already built.
            playlist.items = new ArrayList<AudioItem>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The expander that the activity fills in itself.
     */
    public static class PlaylistExpander extends Expander {

        public enum ExpanderState { STATIC_TRACKS }

        public ExpanderState expanderState = ExpanderState.STATIC_TRACKS;

        public PlaylistExpander(Context context) {
            super(null, null);
        }

        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The id and name stay null unless they are set on the fields.
            expand(files, titles, descriptions, types);
        }
    }

    /**
     * Loads and saves a playlist as JSON, with the time of the save, in the app's files folder.
     */
    public static class Store {

        public enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /** When the playlist was saved, in wall-clock milliseconds. */
        public long timestamp;
        /**
         * Stays null when the playlist could not be turned into JSON, and save then throws.
         */
        private JSONObject json;

        public Store() {
        }

        public Store(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // The end of the file is read as -1, so a zero count never ends the loop early.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                // A cancelled load leaves the playlist and timestamp as they were, and the state
                // CANCELLED.
                return;
            }
            try {
                final JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                // A missing "timestamp" or "playlist" key also counts as an unreadable file.
                timestamp = root.getLong("timestamp");
                json = root.getJSONObject("playlist");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel during parsing still wins, so the state stays CANCELLED.
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (json == null) {
                throw new IOException("No playlist to save");
            }
            state = State.RUNNING;
            // The timestamp is set before writing, so it is updated even when the write fails.
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = State.COMPLETED;
        }
    }
}
