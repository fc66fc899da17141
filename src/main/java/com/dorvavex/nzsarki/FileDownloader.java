/*
 * An IntentService that downloads one file per queued intent on its worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source, destination and options from
 * extras, then downloadFile resolves the target file, holds a wifi lock and hands the transfer to
 * FileFetcher with a ProgressListener that broadcasts PROGRESS. A cancel arrives through
 * onStartCommand on the main thread, which sets the volatile cancelled flags on the service and on
 * the current listener. onHandleIntent then broadcasts CANCELLED instead of DOWNLOADED. onCreate
 * must run before any of this, since every broadcast uses the LocalBroadcastManager it sets.
 */
package com.dorvavex.nzsarki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*
 * Notifies local broadcast receivers about the state of a file download.
 * Intent action: com.dorvavex.nzsarki.FileDownloader.broadcast.[DOWNLOADING/DOWNLOADED/PROGRESS/CANCELLED/ERROR]
 * [DOWNLOADING] means file download started and it's for a new file.
 * Intent extras:
 *      com.dorvavex.nzsarki.extra.FROM_URI (source URL)
 *      com.dorvavex.nzsarki.extra.TO_PATH (destination path)
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onDestroy or an accepted cancel, and read on the worker thread
     * once downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the current download, or 0 when the intent had none; cancel requests are
     * compared against it.
     */
    private volatile long timestamp;
    /**
     * Source of the current download; a cancel that names a URI must equal this.
     */
    private volatile String fromUri;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced for each download so that onStartCommand can flag the listener of the transfer in
     * progress.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * One per download: it holds a copy of the request intent so each PROGRESS broadcast carries
     * the request's extras.
     */
    private final class ProgressListener implements FileFetcher.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Separate from the service flag because FileFetcher polls only this listener.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Returns 5% of the total or 2 MiB, whichever is larger: 100 MiB gives 5 MiB, 10 MiB gives
         * 2 MiB (5% is only 0.5 MiB), and an unknown size of 0 gives 2 MiB.
         */
        @Override
        public final int getUpdateInterval() {
            // send updates every 5% or 2 meg (whichever is higher)
            // only send updates every this many bytes
            return Math.max((int)(this.totalBytes * 0.05), 2*1024*1024);
        }

        /**
         * Stops broadcasting once cancelled, and returns the flag to FileFetcher, so true means
         * the download was cancelled.
         */
        @Override
        public final boolean onProgress(long downloaded) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the destination file when it is downloaded or skipped, and null for a null argument
     * or an IOException. If no filename can be derived for a directory, it throws instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        // A directory target gets a filename guessed from the URL, so a directory /sdcard/x and a
        // URL ending in a.mp3 give /sdcard/x/a.mp3.
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }

        // An existing file is returned untouched, with no DOWNLOADING broadcast, so onHandleIntent
        // still reports it as DOWNLOADED.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        // try and lock the wifi radio while fetching
        final WifiManager.WifiLock wifiLock
                = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Without reference counting, the single release below undoes the acquire. If acquire
            // is unsupported, the failure is only logged and the download goes ahead without the
            // lock.
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String destinationPath = destinationFile.getAbsolutePath();
            // tell receivers we're downloading an new file
            broadcastDownloading(fromUri, destinationPath, intent);

            // The listener gets its own copy of the intent, and the field is set before fetching
            // starts so a cancel can reach it.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes,
                    progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            destinationFile = null;
        } finally {
            // Checking isHeld covers the case where acquire failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return destinationFile;
    }


    /**
     * The request's extras are copied only when present, and FROM_URI is set after them so it wins
     * over a copied value.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent intent = new Intent();

        intent.setAction("com.dorvavex.nzsarki.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * PROGRESS_BYTES and TOTAL_BYTES are sent as longs, and TOTAL_BYTES holds whatever FileFetcher
     * last passed to setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long downloaded, long totalBytes,
                                   Intent originalIntent) {

        Intent intent = new Intent();

        intent.setAction("com.dorvavex.nzsarki.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvavex.nzsarki.extra.PROGRESS_BYTES", downloaded);
        intent.putExtra("com.dorvavex.nzsarki.extra.TOTAL_BYTES", totalBytes);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when a fetch is about to start, after any directory target has been resolved into
     * a full path.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {

        Intent intent = new Intent();

        intent.setAction("com.dorvavex.nzsarki.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for missing parameters and for IOExceptions, with the exception message as
     * ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent intent = new Intent();

        intent.setAction("com.dorvavex.nzsarki.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvavex.nzsarki.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast method depends on the manager set here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets both flags so that a transfer still running on the worker thread sees the cancellation.
     */
    @Override
    public void onDestroy() {

        // set cancelled flag
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. TIMESTAMP defaults to 0 and OVERWRITE to
     * true.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was handled in onStartCommand; it is no download.
        if ("com.dorvavex.nzsarki.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dorvavex.nzsarki.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dorvavex.nzsarki.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dorvavex.nzsarki.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.dorvavex.nzsarki.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.dorvavex.nzsarki.extra.OVERWRITE", true);

        // Rejected before any file work, and fromUri in the ERROR broadcast may be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // do the file download
        final File destinationFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // This is checked before success, so a download cancelled midway is reported as CANCELLED
        // even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an ERROR was already broadcast.
        if (destinationFile != null) {
            final String destinationPath = destinationFile.getAbsolutePath();

            // broadcast that the download finished
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.dorvavex.nzsarki.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.dorvavex.nzsarki.extra.TO_PATH", destinationPath);

            // send update
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts on the running
     * download instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.dorvavex.nzsarki.FileDownloader.action.CANCEL")) {

                    boolean valid = true;

                    // Check if timestamp meets expectations
                    final long timestamp = intent.getLongExtra("com.dorvavex.nzsarki.extra.TIMESTAMP", 0);
                    // A cancel stamped 100 while the download is stamped 200 is stale and ignored,
                    // and a 0 on either side skips the check.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        // timestamp indicates this cancel command was sent before the current download, so ignore it
                        valid = false;
                    }

                    final String fromUri = intent.getStringExtra("com.dorvavex.nzsarki.extra.FROM_URI");

                    // a request without a URI cancels unconditionally;
                    // one with a URI must match the one we're downloading
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid) {
                        // set cancelled flag
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        broadcastCancelled(this.fromUri, intent);
                        // Stopping the service also leads to onDestroy, which sets the same flags.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

}
