/*
 * Downloads one file per request on the IntentService worker thread and reports each stage by
 * local broadcast. A caller starts the service with FROM_URI, TO_PATH and TIMESTAMP (plus optional
 * ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES); a cancel is the same kind of start with
 * ACTION_CANCEL. onStartCommand records cancels on the main thread in cancelRequests, and the
 * worker checks that map before connecting and after every read. A request ends with exactly one
 * of CANCELLED, ERROR or DOWNLOADED, after a DOWNLOADING and any number of PROGRESS replies.
 */
package com.fenvarix.afassi3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to the file TO_PATH over HTTP, one request at a time,
 * and reports by local broadcast. Every reply carries the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A download that fails or is cancelled
 * leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Extra keys are this prefix plus a name such as FROM_URI; reply actions are BROADCAST plus a
     * stage name, for example "...FileDownloader.broadcast.PROGRESS".
     */
    private static final String EXTRA = "com.fenvarix.afassi3.extra.";
    private static final String BROADCAST = "com.fenvarix.afassi3.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fenvarix.afassi3.FileDownloader.action.CANCEL";

    /**
     * Cancel requests: URI to the cancel's TIMESTAMP. A download of that URI requested at or
     * before that time stops. Written in onStartCommand on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download that
     * is running or still queued. onHandleIntent ignores the cancel intent itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request of
                // that URI made up to now; a newer cancel for the same URI replaces the older
                // entry.
                cancelRequests.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued to onHandleIntent, which drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = fromUri == null ? null : cancelRequests.get(fromUri);
        // Example: a request stamped 1000 and a cancel stamped 1500 give 1500 >= 1000, so it
        // stops; a later request stamped 2000 for the same URI runs, since 1500 < 2000.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP reads 0, so any recorded cancel of its URI stops it.
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(fromUri, requestTime)) {
            broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
            return;
        }
        // DOWNLOADING goes out before the connection opens, so receivers can get ERROR next with
        // no PROGRESS in between.
        broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));

        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            // A malformed URI or a failed connection throws an IOException, which the catch below
            // turns into ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Every status other than 200, including other 2xx codes, ends in ERROR before any
            // file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            // "text/html; charset=utf-8" counts as text/html.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type counts: "Text/HTML; charset=utf-8" becomes "text/html" and is
            // compared with the list as given.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, getString(R.string.download_error_content_type, contentType));
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            // FileOutputStream creates or truncates TO_PATH; try-with-resources closes both
            // streams before the cancel or error paths delete the file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The check comes before the write, so the chunk read when a cancel lands is
                    // discarded.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // At most two progress replies a second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; chunks at
                    // 0, 200 and 600 ms report at 0 and 600. The last bytes may go unreported, and
                    // DOWNLOADED marks completion.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
                return;
            }
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes a partly written file; the message is the exception's toString.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early HTTP and content-type returns.
                connection.disconnect();
            }
        }
    }

    /**
     * Each reply copies the request's identifying extras so receivers can match it to their
     * request; AUTOPLAY defaults to false when absent.
     */
    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
