/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source, destination and options from the
 * intent extras, downloadFile resolves the destination, holds a Wi-Fi lock and hands the HTTP
 * connection to HttpDownloader with a ProgressReporter, and the outcome is broadcast as
 * downloaded, error or cancelled. Cancel requests are handled in onStartCommand on the main
 * thread, which sets the volatile cancelled flags that the worker thread and the reporter read;
 * onDestroy sets them too. Broadcasts carry the extras of the intent that triggered them so
 * receivers can match them to a request.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@linkplain IntentService} subclass for downloading files from a URL to the local filesystem.
 * <p>
 * Broadcasts specific messages during process.
 */
public class FileDownloader extends IntentService {

    public static final String TAG = "FileDownloader";

    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app406724.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app406724.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app406724.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app406724.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app406724.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app406724.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app406724.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app406724.extra.OVERWRITE";

    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app406724.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev260045.app406724.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app406724.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app406724.FileDownloader.broadcast.CANCELLED";

    /**
     * URI and timestamp of the request being handled, written on the worker thread and read by
     * onStartCommand on the main thread to decide whether a cancel intent targets it, hence
     * volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a cancel or by onDestroy; onHandleIntent checks it after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * True once onStartCommand has already broadcast the cancellation, so onHandleIntent does not
     * send a second one.
     */
    private volatile boolean cancelAnnounced;

    /**
     * Listener of the current download, kept in a field so onStartCommand and onDestroy can set
     * its cancelled flag.
     */
    ProgressReporter tracker;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(TAG);
    }

    /**
     * Returns the destination file when it was downloaded, or when it already exists and overwrite
     * is false; returns null for a null source or destination, or after an IOException has been
     * broadcast as an error. A directory destination with no guessable file name throws
     * IllegalArgumentException instead.
     */
    private File downloadFile(String sourceUri, String destUri, String acceptHeader, Collection<String> omitList, boolean overwrite, Intent requestIntent) {
        if (sourceUri == null || destUri == null) {
            return null;
        }
        File dest = new File(destUri);
        // A directory destination gets a file name guessed from the source URL.
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename != null) {
                dest = new File(dest, filename);
            }
            else {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
        }
        // if file already exists and overwriting is off, don't re-download it
        if (!overwrite && dest.exists()) {
            // No DOWNLOADING broadcast is sent in this case; onHandleIntent still broadcasts
            // DOWNLOADED for the existing file.
            return dest;
        }
        // Full Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting a single release frees the lock, which matches the
                // one release in the finally block.
                wifiLock.setReferenceCounted(false);
                try {
                    // Not all devices support this feature
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException use) {
                    use.printStackTrace();
                }
            }
            // Broadcast that the download has started
            String toPath = dest.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                broadcast.putExtras(requestIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
            broadcast.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcast);
            // Now download the file
            tracker = new ProgressReporter(sourceUri, new Intent(requestIntent));
            ProgressReporter reporter = tracker;
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type goes through
                // the catch below and is broadcast as an error with this message.
                if (omitList != null && HttpDownloader.isContentTypeUnacceptable(connection, omitList)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // The reporter's reportProgress returns its cancelled flag to HttpDownloader on
                // each progress report.
                HttpDownloader.downloadToFile(connection, dest, reporter);
            }
        }
        catch (IOException io) {
            io.printStackTrace();
            broadcastError(sourceUri, io.getMessage(), requestIntent);
            return null; // failure
        }
        finally {
            // cleanup
            if (wifiLock != null) {
                // acquire may have thrown, so the lock is released only if it is actually held.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return dest;
    }

    /**
     * Sends BROADCAST_CANCELLED with the given intent's extras, when it has any, plus the source
     * URI.
     */
    private void broadcastCancelled(String uri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends BROADCAST_ERROR with the given intent's extras, when it has any, plus the source URI
     * and the message.
     */
    private void broadcastError(String uri, String message, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is delivered; every broadcast from this service goes through
        // it and stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download cancelled so the reporter stops broadcasting progress and
        // onHandleIntent reports cancellation instead of success.
        cancelled = true;
        if (tracker != null) {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are acted on in onStartCommand; when they reach the worker queue there is
        // nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> omitList = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing overwrite extra means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri != null && destUri != null) {
            File downloadedFile = downloadFile(sourceUri, destUri, acceptHeader, omitList, overwrite, intent);
            // Checked before the result so a cancelled download never broadcasts DOWNLOADED; the
            // cancelled broadcast is skipped when onStartCommand already sent it.
            if (cancelled) {
                if (!cancelAnnounced) {
                    broadcastCancelled(sourceUri, intent);
                }
                return;
            }
            if (downloadedFile != null) {
                String fromPath = sourceUri;
                String toPath = downloadedFile.getAbsolutePath();
                // broadcast the success
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromPath);
                broadcast.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else {
            // Reached when the source or destination extra is missing.
            broadcastError(sourceUri, this.getString(R.string.error_invalid_parameters), intent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String intentSourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean dateOK = true;
                // A cancel older than the current request is ignored: with a current timestamp of
                // 1000 a cancel stamped 900 sets dateOK false, while 0 on either side skips the
                // check.
                if (intentTimestamp != 0 && timestamp != 0) {
                    if (intentTimestamp < this.timestamp) {
                        dateOK = false;
                    }
                }
                if (intentSourceUri != null) {
                    // A cancel naming a URI acts only if it matches the current source; an empty
                    // URI cancels nothing.
                    if (intentSourceUri.length() > 0 && intentSourceUri.equals(sourceUri) && dateOK) {
                        // set the flag checked by the running download
                        cancelAnnounced = true;
                        cancelled = true;
                        if (tracker != null) {
                            tracker.cancelled = true;
                        }
                        broadcastCancelled(sourceUri, intent);
                        // Stopping the service leads to onDestroy, which sets the same flags
                        // again.
                        this.stopSelf(); // destroy service
                    }
                }
                else {
                    // no URI given: cancel the current download
                    cancelAnnounced = true;
                    cancelled = true;
                    if (tracker != null) {
                        tracker.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    this.stopSelf(); // destroy service
                }
            }
        }
        // The superclass queues the intent, including a cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress listener for one download; it forwards progress as broadcasts until its cancelled
     * flag is set.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private String uri;
        private long totalBytes;
        private Intent requestIntent;
        boolean cancelled;

        ProgressReporter(String uri, Intent requestIntent) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Chunk is 5% of the total but at least 2 MiB: a 100 MiB file gives 5 MiB, a 10 MiB
            // file gives 0.5 MiB and so 2 MiB, and a total still at 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1048576 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long bytesCompleted) {
            // Progress is broadcast only while not cancelled; the return value tells the caller
            // whether to stop.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(uri, bytesCompleted, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * Sends BROADCAST_PROGRESS with the request extras, the source URI, and bytes read out of the
     * total.
     */
    private void broadcastProgress(String sourceUri, long bytesRead, long totalBytes, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
