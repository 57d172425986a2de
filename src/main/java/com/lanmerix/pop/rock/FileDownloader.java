/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying
 * the request's extras. onStartCommand runs on the main thread before a request is queued, so it
 * handles CANCEL at once. A cancel for the running download sets the volatile cancelled flags the
 * worker reads. A cancel for another URI goes into cancelledUris, and onHandleIntent skips that
 * request later. fromUri and timestamp are written by the worker and read by onStartCommand to
 * tell which download is running, and onCreate sets broadcastManager before any broadcast is sent.
 */
package com.lanmerix.pop.rock;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * Listener of the current transfer, replaced on each download; onStartCommand and onDestroy
     * set its cancelled flag from outside the worker thread.
     */
    ProgressListener progressListener;
    private volatile boolean cancelled;
    /**
     * URI and TIMESTAMP extra of the request the worker took last, which an incoming cancel is
     * compared against.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * URIs whose cancel arrived while their download was still queued; it is skipped when its turn
     * comes.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    LocalBroadcastManager broadcastManager;

    public FileDownloader () {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when either argument is null or the transfer throws
     * IOException; a directory toPath gets a filename guessed from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            // Treat the destination as a directory and derive the filename from the source
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown outside the IOException catch, so it propagates out of onHandleIntent
                // instead of producing an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // With overwrite false and the file present, nothing is fetched and the existing file is
        // returned, so the caller still broadcasts DOWNLOADED.
        if (overwrite || !file.exists()) {
            // Keep the wifi alive during the download
            WifiManager.WifiLock wifiLock =
                    ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees the lock
                    // however acquire went.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes on without the lock.
                        e.printStackTrace();
                    }
                }

                String path = file.getAbsolutePath();

                // Broadcast that we are downloading an item
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.lanmerix.pop.rock.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.TO_PATH", path);

                broadcastManager.sendBroadcast(broadcastIntent);
                // The copied request intent lets every PROGRESS broadcast carry the same extras as
                // the other broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                // Null keeps onHandleIntent from broadcasting DOWNLOADED after ERROR has been sent
                // here.
                file = null;
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                if ((wifiLock != null) && (wifiLock.isHeld())) {
                    wifiLock.release();
                }
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanmerix.pop.rock.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanmerix.pop.rock.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running transfer, so progress broadcasts stop and the
        // worker reports CANCELLED once downloadFile returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it has no download of its own.
        if ("com.lanmerix.pop.rock.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.lanmerix.pop.rock.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.lanmerix.pop.rock.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lanmerix.pop.rock.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lanmerix.pop.rock.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra("com.lanmerix.pop.rock.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.lanmerix.pop.rock.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            // remove both tests and consumes the pending cancel, so only one queued request for
            // that URI is skipped; a later request for the same URI downloads normally.
            if (cancelledUris.remove(fromUri)) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // Broadcast that we are downloading an item
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked after the transfer returns, so a cancel during the download reports
            // CANCELLED instead of DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (file != null) {
                String path = file.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lanmerix.pop.rock.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.TO_PATH", path);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; the FROM_URI extra of the ERROR
            // broadcast is then possibly null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.lanmerix.pop.rock.FileDownloader.action.CANCEL":
                        String fromUri = intent.getStringExtra("com.lanmerix.pop.rock.extra.FROM_URI");
                        long timestamp = intent.getLongExtra("com.lanmerix.pop.rock.extra.TIMESTAMP", 0);

                        // A cancel stamped earlier than the running request is stale: cancel
                        // timestamp 5 against running 7 leaves matchTimestamp false, while a 0 on
                        // either side always matches.
                        boolean matchTimestamp = true;
                        if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                            // We are already working on a later version
                            matchTimestamp = false;
                        }

                        // A null URI cancels whatever is running, and a matching URI cancels only
                        // when the timestamps allow it; an empty URI, or a matching URI with a
                        // stale timestamp, falls through both branches and is ignored.
                        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchTimestamp)) {
                            cancelled = true;
                            if (progressListener != null) {
                                progressListener.cancelled = true;
                            }
                            // Reports this.fromUri, the running request, since the cancel's own
                            // URI may be null.
                            broadcastCancelled(this.fromUri, intent);

                            // Cancel this service
                            stopSelf();
                        } else if (fromUri.length() > 0 && !fromUri.equals(this.fromUri)) {
                            // Not the running download: it is still queued.
                            cancelledUris.add(fromUri);
                        }
                        break;
                }
            }
        }

        // Every intent, CANCEL included, is still queued by IntentService; onHandleIntent returns
        // early for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callbacks Downloader makes on the worker thread; cancelled is volatile because other threads
     * set it.
     */
    private final class ProgressListener implements Downloader.Listener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int computeBufferSize() {
            // Five percent of the total, but at least 2 MiB: 100,000,000 bytes gives 5,000,000;
            // 10,000,000 bytes gives 500,000, so 2,097,152 is used; a total of 0 before
            // setTotalBytes also gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS is sent once cancelled, and the flag is returned so Downloader sees the
            // cancel.
            if (!cancelled) {
                // Broadcast that we are progressing
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * TOTAL_BYTES stays 0 if Downloader never called setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.lanmerix.pop.rock.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.lanmerix.pop.rock.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
