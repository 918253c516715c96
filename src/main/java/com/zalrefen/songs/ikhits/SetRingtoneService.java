/*
 * Runs each request on the IntentService worker thread. It copies the intent's AudioItem, an asset
 * or a web file, into a new MediaStore audio entry in the public folder for the given
 * RingtoneManager type, then makes that entry the type's default sound. From Q on, the media store
 * places the file by RELATIVE_PATH and the copy goes through its stream; before Q, the file is
 * written into the public directory first and then registered by its DATA path. One local
 * broadcast, RINGTONE_SET with the URI or ERROR with a message, reports the outcome along with the
 * type.
 */
package com.zalrefen.songs.ikhits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared storage's folder for its sound type, through the MediaStore, and
 * makes it the default sound of the given RingtoneManager type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.sampledev.songs.ikhits.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, which selects the Ringtones folder and sets
        // only IS_RINGTONE.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // TYPE_ALARM maps to the Alarms folder and TYPE_NOTIFICATION to Notifications; every
            // other value, TYPE_RINGTONE included, lands in Ringtones.
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            final String path = item.getPath(audioFolder);
            // The stored name is the path's last segment without any query, so a path ending in
            // /tones/bell.ogg?x=1 gives bell.ogg, whose extension then drives the MIME guess.
            final String fileName = Uri.parse(path).getLastPathSegment();
            final String mimeType = URLConnection.guessContentTypeFromName(fileName);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the shared folder itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(item, path, getContentResolver().openOutputStream(uri));
                }
            } else {
                final File folder = Environment.getExternalStoragePublicDirectory(directory);
                final File file = new File(folder, fileName);
                // The folder is created only when missing; if that fails, the request ends as
                // ERROR before any file is written.
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create " + folder);
                }
                // The copy comes before the insert, so the media store registers a file that
                // already holds the whole track.
                copy(item, path, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null URI from either insert becomes an IOException here and so an ERROR broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // A RuntimeException from this settings write, such as a SecurityException when the
            // app may not change system settings, is caught below like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET).putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is never
            // missing.
            result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the asset or web file to the stream, and closes both. */
    private void copy(AudioItem item, String path, OutputStream to) throws IOException {
        // Asset items are read from the app's assets by path, and others by opening the path as a
        // URL; try-with-resources closes output and input even when a read or write throws.
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream();
             OutputStream out = to) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
