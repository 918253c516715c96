/*
 * Runs download requests one at a time on a worker thread, streaming each address into its target
 * file and broadcasting DOWNLOADING, PROGRESS and a closing CANCELLED, DOWNLOADED or ERROR with
 * the request's extras. Cancels arrive in onStartCommand on the main thread, before queueing, and
 * store a time per address in a concurrent map. The worker compares each request's timestamp with
 * that time before connecting and after every chunk. Cancel intents do nothing once they reach the
 * worker.
 */
package com.zalrefen.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, as AudioCacheService.download asks, and broadcasts its progress
 * with the request's extras. CANCEL stops the downloads of its address that were asked for
 * before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.zalrefen.songs.ikhits.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String PROGRESS = PREFIX + "broadcast.PROGRESS";
    static final String DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String CANCELLED = PREFIX + "broadcast.CANCELLED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TIMESTAMP = "com.zalrefen.songs.ikhits.extra.TIMESTAMP";

    /**
     * With full 8192-byte reads, a report goes out every eighth read (65536 bytes), plus one when
     * the count reaches the announced length.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** Time of the latest cancel of each address. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled at delivery, so that the running download sees it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel with no timestamp is stamped with the time it is delivered, and a later
                // cancel of the same address replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still queued, which keeps the service's start and stop handling intact;
        // the worker skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request without a timestamp reads 0, so any cancel of its address stops it. With a
        // cancel at 1000, requests stamped 900 or 1000 stop, but one stamped 1001 goes on.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        // Built before the try so that the error path can delete a partial file.
        final File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        // Checked before connecting, so a request cancelled while it waited in the queue opens no
        // connection and ends as CANCELLED.
        boolean cancelled = isCancelled(request);
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
                final String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                final String contentType = connection.getContentType();
                final List<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (contentType != null && refused != null) {
                    // Only the lowercased media type is compared: "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg", which must appear in the list exactly as written.
                    final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refused.contains(mimeType)) {
                        throw new IOException("Refused content of type " + mimeType);
                    }
                }
                // The length is -1 when unknown; then the equality test below never holds and
                // reports come only every 64 KiB.
                final long totalBytes = connection.getContentLengthLong();
                send(new Intent(DOWNLOADING), request);
                final File folder = target.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create " + folder);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    final byte[] buffer = new byte[8192];
                    long doneBytes = 0;
                    long reportedBytes = 0;
                    // Ends at the end of the stream or on a cancel, which is checked again after
                    // each written chunk.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; cancelled = isCancelled(request)) {
                        out.write(buffer, 0, n);
                        doneBytes += n;
                        // For a total of 100000 bytes, reports go out at 65536 and at 100000.
                        if (doneBytes - reportedBytes >= PROGRESS_STEP_BYTES || doneBytes == totalBytes) {
                            reportedBytes = doneBytes;
                            send(new Intent(PROGRESS).putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, doneBytes)
                                    .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes), request);
                        }
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind; a finished one keeps its
                // file.
                target.delete();
                send(new Intent(CANCELLED), request);
            } else {
                send(new Intent(DOWNLOADED), request);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            // Failed responses, refused types, I/O and runtime errors all end here. The message
            // reads "null" when the exception has none.
            send(new Intent(ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())), request);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends the broadcast with the request's extras, which name the address, path and cache file. */
    private void send(Intent broadcast, Intent request) {
        // Receivers' filters must list the default category, or the local broadcast will not match
        // them.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's address, path and cache file extras next to any progress counts.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
