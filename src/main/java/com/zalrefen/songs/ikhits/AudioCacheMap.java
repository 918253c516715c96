/*
 * Keeps a bounded, insertion-ordered table of per-track records and stores it as one JSON object
 * in an app-private file. Setters create a record on first use through item, which calls trim.
 * Adding past capacity therefore evicts the oldest records and deletes their downloaded files,
 * reporting each to the DeleteListener. Status changes also go to the StatusListener outside the
 * lock. load and save move the table to and from the file, and mergeFrom adds records from another
 * map.
 */
package com.zalrefen.songs.ikhits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track address, oldest first. Past its capacity the
 * oldest item is dropped and its downloaded file deleted. The saver, loader and updater services
 * use a map from their own threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stands for no map. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order puts the oldest key first; getters and setters never re-put an existing key,
     * so eviction follows first insertion, not last use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** The item, or an empty one that is not in the map. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // The empty item is never put into items, so reading an unknown key neither adds it nor
        // triggers eviction.
        return item != null ? item : CacheItem.empty();
    }

    /** The item's file is downloaded. */
    public synchronized boolean isStored(String key) {
        final CacheItem item = items.get(key);
        // A record with a name but local false, or local with an empty name, is not stored.
        return item != null && item.local && item.fileName.length() > 0;
    }

    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        // Gives an empty string rather than null when there is no record or no name; the path is
        // rebuilt from getDirectory on each call.
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized void setPath(String key, String path) {
        // Only the last segment of the path is kept, so a/b/song.mp3 stores song.mp3, which
        // getPath later looks for in the cache folder whatever folder was given.
        item(key).fileName = new File(path).getName();
    }

    public synchronized String getName(String key) {
        return getItem(key).fileName;
    }

    /**
     * A path in the cache folder, named after the address, that no file and no item has yet.
     */
    public synchronized String generatePath(String uri) {
        // An address with no path segment falls back to the name track.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "track";
        }
        // dot > 0 keeps a leading dot as part of the name, so .mp3 has no extension; song.mp3
        // gives base song and extension .mp3.
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up from 1 until the name is free both on disk and among the records: if song.mp3
        // and song-1.mp3 exist, the result is song-2.mp3 in the cache folder.
        for (int n = 1; file.exists() || isNameTaken(file.getName()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Runs with the lock already held by generatePath and compares the bare name against every
     * record.
     */
    private boolean isNameTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Only the field write is locked; the listener is read once into a local and called after the
     * lock is released, so a listener that calls back into this map does not run under it.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean local) {
        item(key).local = local;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two separate locked steps, with progress first; only the status change reaches the listener.
     */
    public void setStatusAndProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setBookmark(String key, int position) {
        item(key).bookmarkPosition = position;
    }

    /** Adds the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The other map is copied under its own lock before this one is locked, so the two
            // locks are never held together.
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Existing keys keep this map's record. New keys get the other map's CacheItem
                // objects themselves, not copies, and are appended as newest.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // One trim after the whole merge, so the merged records can push out this map's oldest
            // ones.
            trim();
        }
    }

    /**
     * Callers hold the lock. A new record is appended as newest, so trim removes it only when
     * capacity is below 1.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Walks from the oldest entry and removes until the size is back at capacity: with
        // capacity 3 and 5 records, the first two inserted go.
        while (items.size() > capacity && oldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            final CacheItem item = entry.getValue();
            oldest.remove();
            if (item.local && item.fileName.length() > 0) {
                final File file = new File(getDirectory(), item.fileName);
                // A file that is already gone counts as deleted; only local records with a name
                // reach the listener, with the outcome.
                final boolean deleted = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /** Writes the items to the app's private file. */
    public void save(Context context, String fileName) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            // Only the snapshot into JSON is locked; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                            .put("local", item.local).put("fileName", item.fileName)
                            .put("progress", item.progress).put("bookmark", item.bookmarkPosition));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map from the app's private file; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            // Reads the whole file into memory in 8 KB chunks before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject itemJson = json.getJSONObject(key);
                // Going through item adds records in the order json.keys gives them and applies
                // the capacity as it goes. With no deleteListener set yet, evictions here go
                // unreported, though downloaded files of dropped local records are still deleted.
                final CacheItem item = map.item(key);
                // valueOf throws IllegalArgumentException for an unknown status name, which
                // becomes an IOException below along with JSON errors; progress and bookmark
                // default to 0 when absent.
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
                item.local = itemJson.getBoolean("local");
                item.fileName = itemJson.getString("fileName");
                item.progress = itemJson.optInt("progress");
                item.bookmarkPosition = itemJson.optInt("bookmark");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }
}
