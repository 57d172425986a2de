package com.lanmerix.pop.rock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: marks KEY downloaded
 * and pinned at PATH in AUDIO_CACHE_FILENAME and saves that file. Broadcasts SAVED (with the
 * request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * This is one above AudioCacheSaver's id, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService, so it has to go foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!"com.lanmerix.pop.rock.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lanmerix.pop.rock.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanmerix.pop.rock.extra.KEY");
        String path = intent.getStringExtra("com.lanmerix.pop.rock.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A map that is loaded is updated in place; otherwise the file is read (a missing file
            // starts a new one).
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is the one in use, so changing it in place keeps the in-memory copy
            // and the file alike.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and the pin go in before the state, because setStatus tells statusCallback
            // and listeners should find the item complete.
            map.setDownloadPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            broadcast.setAction("com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.SAVED");
            // This copies every extra of the request, AUTOPLAY_INTENT included, onto SAVED.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.ERROR");
            // ERROR carries only KEY, none of the other request extras.
            broadcast.putExtra("com.lanmerix.pop.rock.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
