/*
 * Downloads one URL per queued intent on the IntentService worker thread, to a file path or into a
 * directory. Each stage is reported through LocalBroadcastManager as DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED, and each report carries the request's extras. Cancel intents are
 * acted on in onStartCommand on the main thread. They compare against the url and timestamp of the
 * running request and set the cancelled flags it polls. These fields are volatile because the two
 * threads share them. DownloadCallback feeds Downloader's progress into broadcasts and hands the
 * cancel flag back to it.
 */
package com.mivorio.dev442089.app465876;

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
     * The name passed to super names the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The url and timestamp of the request being handled are written by onHandleIntent and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each request.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every download, so a cancel can only reach the download now running.
     */
    volatile DownloadCallback callback;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file after a download, or at once when it exists and overwrite is false,
     * without any DOWNLOADING broadcast. Returns null when uri or path is null, or after an
     * IOException once ERROR has been broadcast.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent reqIntent) {
        if (uri != null && path != null) {
            File target = new File(path);
            if (target.isDirectory()) {
                String fileName = URLUtil.guessFileName(uri, null, null);
                if (fileName == null) throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                target = new File(target, fileName);
            }
            // An existing file counts as done, and onHandleIntent then broadcasts DOWNLOADED for
            // it.
            if (!overwrite && target.exists()) return target;
            final WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    // Without reference counting, the one release in finally undoes the acquire
                    // however the download ends.
                    lock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String pathStr = target.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev442089.app465876.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (reqIntent != null) intent.putExtras(reqIntent.getExtras());
                intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev442089.app465876.extra.TO_PATH", pathStr);
                broadcastManager.sendBroadcast(intent);
                // The callback is stored in its field before the download starts, so a cancel
                // arriving during the transfer can flag it.
                callback = new DownloadCallback(uri, new Intent(reqIntent));
                Downloader.download(uri, target, acceptHeader, unacceptableMimeTypes, callback);
                // This is also reached when the download stops on a cancel; onHandleIntent checks
                // cancelled before treating the result as success.
                return target;
            } catch (IOException exc) {
                exc.printStackTrace();
                broadcastError(uri, exc.getMessage(), reqIntent);
            } finally {
                // Runs on success, error and exception alike, and skips release if the lock was
                // never acquired.
                if (lock != null && lock.isHeld()) lock.release();
            }
        }
        return null;
    }

    private void broadcastError(String uri, String error, Intent reqIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app465876.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the FROM_URI added after them overrides any copied
        // value.
        if (reqIntent != null) intent.putExtras(reqIntent);
        intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev442089.app465876.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent reqIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app465876.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (reqIntent != null) intent.putExtras(reqIntent);
        intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running callback so that its next onProgress reports cancelled and the
        // download can stop.
        cancelled = true;
        if (callback != null) callback.cancelled = true;
        super.onDestroy();
    }

    final class DownloadCallback implements Downloader.DownloadListener {

        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Written from the main thread by onStartCommand or onDestroy, and read on the worker
         * thread in onProgress.
         */
        volatile boolean cancelled;

        DownloadCallback(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After a cancel, progress broadcasts stop, and the flag returned to Downloader tells
            // it the download was cancelled.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Until this is called, totalBytes is 0, and PROGRESS broadcasts carry 0 as the total.
            totalBytes = total;
        }

        /**
         * For a total of 100,000,000 bytes, 5% is 5,000,000 and wins; for an unknown total of 0,
         * the result is 2,097,152.
         */
        @Override
        public final int getBufferSize() {
            // At least 2MB or 5%, whichever is larger
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    private void broadcastProgress(String uri, long progress, long max, Intent reqIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app465876.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (reqIntent != null) intent.putExtras(reqIntent.getExtras());
        intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev442089.app465876.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev442089.app465876.extra.TOTAL_BYTES", max);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent reqIntent) {
        // The queued copy of a cancel was acted on in onStartCommand. A download that follows it
        // starts uncancelled.
        if ("com.mivorio.dev442089.app465876.FileDownloader.action.CANCEL".equals(reqIntent.getAction())) return;
        // Reset per request so that a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        url = reqIntent.getStringExtra("com.mivorio.dev442089.app465876.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the timestamp check in onStartCommand.
        timestamp = reqIntent.getLongExtra("com.mivorio.dev442089.app465876.extra.TIMESTAMP", 0);
        String path = reqIntent.getStringExtra("com.mivorio.dev442089.app465876.extra.TO_PATH");
        String acceptHeader = reqIntent.getStringExtra("com.mivorio.dev442089.app465876.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = reqIntent.getStringArrayListExtra("com.mivorio.dev442089.app465876.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = reqIntent.getBooleanExtra("com.mivorio.dev442089.app465876.extra.OVERWRITE", true);
        if (url == null || path == null) {
            // url may be null in this ERROR broadcast when only the URL was missing.
            broadcastError(url, getString(R.string.error_invalid_parameters), reqIntent);
            return;
        }
        File dest = downloadFile(url, path, acceptHeader, unacceptableTypes, overwrite, reqIntent);
        // Checked before dest, so a cancelled download reports CANCELLED even if a file was
        // returned. A null dest without a cancel already sent ERROR.
        if (cancelled) {
            broadcastCancelled(url, reqIntent);
        } else if (dest != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev442089.app465876.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (reqIntent != null) intent.putExtras(reqIntent.getExtras());
            intent.putExtra("com.mivorio.dev442089.app465876.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev442089.app465876.extra.TO_PATH", dest.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because a queued intent would wait behind the
        // running download. That download reports CANCELLED when it stops, and the downloads queued
        // behind it still run.
        if (intent != null && "com.mivorio.dev442089.app465876.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A null uri cancels whatever is running. An empty one matches nothing, and any other
            // must equal the current url.
            String uri = intent.getStringExtra("com.mivorio.dev442089.app465876.extra.FROM_URI");
            long cancelTimestamp = intent.getLongExtra("com.mivorio.dev442089.app465876.extra.TIMESTAMP", 0);
            boolean match = true;
            // Compared only when both are nonzero. A cancel at 1000 against a request stamped 1200
            // does not match, so it cannot stop a later request for the same URL.
            if (cancelTimestamp != 0 && timestamp != 0) match = cancelTimestamp >= timestamp;
            if (uri == null || (uri.length() > 0 && uri.equals(url) && match)) {
                cancelled = true;
                if (callback != null) callback.cancelled = true;
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }
}
