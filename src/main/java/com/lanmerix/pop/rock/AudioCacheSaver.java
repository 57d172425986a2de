package com.lanmerix.pop.rock;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file and broadcasts SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This differs from AudioCacheUpdater's id, so the two services each keep their own
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService, so it has to go foreground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // The super call queues the intent for onHandleIntent on the worker thread; without it
        // nothing is saved.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.pop.rock.extra.FILENAME");
        // ERROR is the default. It stays when no map is registered under filename or when the
        // write fails.
        String action = "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no registered map, the file on storage is left as it was.
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.pop.rock.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes map to the app-private file filename, in the form AudioCacheLoader reads.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing also flushes the buffer; without it the end of the data would stay
            // unwritten.
            out.close();
        }
    }

    /**
     * The small notification that the saver and the updater show while they run, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
