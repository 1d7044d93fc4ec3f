/*
 * Runs queued download requests one at a time on the IntentService worker thread, saves each URL
 * to a file and reports its progress through local broadcasts. onStartCommand sees every intent
 * first, on the main thread, so a cancel can set the shared volatile flags while a download is
 * running. onHandleIntent reads a request's extras and calls downloadFile, which holds a Wi-Fi
 * lock around DownloadUtils.download and passes a ProgressListener that throttles progress
 * broadcasts and returns the cancel flag. Every outgoing broadcast carries the request's extras
 * plus result fields, so receivers can match it to their request.
 */
package com.tordenor.hoteltransylvania33song;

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

public class FileDownloader extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand on the main thread to decide whether
     * a cancel targets the running download.
     */
    private volatile String currentUrl;
    /**
     * Timestamp of the current request, or 0 when absent; a cancel stamped earlier than this is
     * ignored.
     */
    private volatile long lastTimestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; kept in a field so onStartCommand and onDestroy can set its
     * cancel flag.
     */
    ProgressListener progressListener;
    /**
     * Every broadcast helper uses this, so none can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private final class ProgressListener implements DownloadUtils.ProgressCallback {

        /**
         * Set together with the service's flag, so the next onProgress call returns true.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent originalIntent;

        ProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 if never called, and getProgressStep then falls back to its 2 MB minimum.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and true is returned to the
            // caller.
            if(!cancelled)
                broadcastProgress(url, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final int getProgressStep() {
            // For a 100 MB file the step is 5 MB; for a 10 MB file it would be 0.5 MB, which is
            // raised to 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024); // fire progress events per 1/20th or at least 2MB of the file
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when url or toPath is null, or after an ERROR broadcast when the download
     * throws IOException. With overwrite false and an existing target, the file is returned
     * without any network access or DOWNLOADING broadcast.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if(url == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL, so a URL ending in /song.mp3 saves
        // as song.mp3 inside it; no name throws IllegalArgumentException, which is not caught
        // here.
        if(file.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if(filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        if(!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = null;
        try
        {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if(wifiLock != null) {
                // Not reference-counted, so the single release in finally drops the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(url, file.getAbsolutePath(), intent);

            // The listener gets its own copy of the intent, whose extras go onto each progress
            // broadcast.
            progressListener = new ProgressListener(url, new Intent(intent));
            DownloadUtils.download(url, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), intent);
            return null;
        }
        finally {
            // The isHeld check skips release when acquire failed.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags, so a transfer still running is reported as cancelled.
        cancelled = true;
        if(progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy only lets the service stop.
        if(ACTION_CANCEL.equals(intent.getAction()))
            return;
        // overwrite defaults to true; a missing timestamp is 0, which turns off the stale-cancel
        // check.
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // currentUrl may be null in this ERROR broadcast.
        if(currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel that arrives mid-download gives CANCELLED even if a file came back, and no
        // DOWNLOADED is sent.
        if(cancelled) {
            broadcastCancelled(currentUrl, intent);
            return;
        }
        // A null file means an ERROR was already broadcast.
        if(file != null) {
            broadcastDownloaded(currentUrl, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here rather than in the queue, so it takes effect while
        // onHandleIntent is still busy.
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean cancel = true;
                // A cancel at 100 against a request at 200 is stale and ignored; 0 on either side
                // skips this check.
                if(timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp)
                    cancel = false;

                // A cancel with no URL stops whatever is running; otherwise its URL must be
                // non-empty, equal currentUrl and not be stale.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl) && cancel)) {

                    cancelled = true;
                    if(progressListener != null)
                        progressListener.cancelled = true;

                    broadcastCancelled(currentUrl, intent);

                    // The intent still reaches super below and is queued, and onHandleIntent then
                    // skips it.
                    stopSelf();
                }
            }
        }
        // Super queues the intent for onHandleIntent and returns the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    // Constants
    public static final String ACTION_CANCEL = "com.tordenor.hoteltransylvania33song.FileDownloader.action.CANCEL";

    // Outgoing broadcasts
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PROGRESS = "com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.PROGRESS";

    /**
     * Request extras; the result extras below are set on outgoing broadcasts on top of the copied
     * request extras.
     */
    public static final String EXTRA_FROM_URI = "com.tordenor.hoteltransylvania33song.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.tordenor.hoteltransylvania33song.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.tordenor.hoteltransylvania33song.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tordenor.hoteltransylvania33song.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.tordenor.hoteltransylvania33song.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.tordenor.hoteltransylvania33song.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.tordenor.hoteltransylvania33song.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.tordenor.hoteltransylvania33song.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.tordenor.hoteltransylvania33song.extra.TIMESTAMP";

    // Broadcast Helpers
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request extras are copied first, so the fields set after them override any request
        // values with the same names.
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The total is 0 if setTotalBytes was never called.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }
}
