/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the source URI, target path and options from intent extras, then downloadFile picks the target
 * file, holds a Wi-Fi lock while Downloader.download writes it, and returns the file or null. Each
 * stage is reported by local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that
 * carry the request's extras. A CANCEL action is checked in onStartCommand on the main thread and
 * sets the volatile cancelled flags on the service and on the current DownloadProgressListener,
 * whose onProgress hands the flag back to Downloader.
 */
package com.garvevik.chewing;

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
     * Replaced for each download in downloadFile and read from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Source URI of the latest handled request, written on the worker thread and compared against
     * cancel requests on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Checked by onHandleIntent after downloadFile returns, to choose the CANCELLED broadcast over
     * DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false and it exists.
     * Returns null when either argument is null or when an IOException occurs, after broadcasting
     * ERROR. Throws IllegalArgumentException when the target is a directory and no file name can
     * be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);

            if (file.isDirectory()) {
                // The name is guessed from the URI alone, with no content-disposition or MIME type
                // to help.
                String fileName = URLUtil.guessFileName(fromUri, null, null);

                if (fileName != null) {
                    file = new File(file, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // No network access and no DOWNLOADING broadcast here; the caller treats the existing
            // file as a finished download.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = null;

            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block fully
                    // drops it. A failed acquire is only logged, and the download goes on without
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                String path = file.getAbsolutePath();

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.garvevik.chewing.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras go in first, so the FROM_URI and TO_PATH put below replace
                    // any values under the same keys.
                    downloadingIntent.putExtras(intent.getExtras());
                }
                downloadingIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.garvevik.chewing.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);

                // A new listener for each download, stored in the field so that onStartCommand and
                // onDestroy can reach it to cancel.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Released only if still held, since acquire may have failed or the lock may be
                // missing.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.garvevik.chewing.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // putExtras(Intent) copies all of the given intent's extras in one step.
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.garvevik.chewing.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.garvevik.chewing.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so the listener's next onProgress reports the
        // cancellation to Downloader.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so onStartCommand can match a later cancel against this request. A
        // missing timestamp reads as 0, which turns off the age check.
        fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garvevik.chewing.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garvevik.chewing.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvevik.chewing.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvevik.chewing.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.garvevik.chewing.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            //malformed intent
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins: CANCELLED is sent even if a file was returned. A null result without
        // cancellation means ERROR was already broadcast, so nothing more is sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            String path = result.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.garvevik.chewing.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.garvevik.chewing.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread, because onHandleIntent runs queued intents one
            // after another and would reach this one only after the current download ends.
            if (action != null && action.equals("com.garvevik.chewing.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.garvevik.chewing.extra.TIMESTAMP", 0);
                // The check passes when either timestamp is 0 or the cancel is not older. A cancel
                // stamped 1000 stops a download stamped 900 or 1000, but not one stamped 1200.
                boolean timeCheck = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);

                // Cancel when no URI is given, or when the URI matches and the request is not older than the current download
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timeCheck)) {
                    // A null URI cancels whatever is running. An empty string never matches.
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel included, is still passed to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and gives its own cancel flag back to
     * Downloader.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a floor of 2097152 bytes. A total of 10,000,000
            // gives 500,000, so the floor wins, while 100,000,000 gives 5,000,000. Before
            // setTotalBytes is called, totalBytes is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.garvevik.chewing.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
                intent.putExtra("com.garvevik.chewing.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.garvevik.chewing.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, PROGRESS broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
