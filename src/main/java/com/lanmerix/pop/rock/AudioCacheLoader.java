/*
 * Runs each request on the IntentService worker thread. It reads the file through the static read,
 * hands the map to AudioCacheService, then sends a local broadcast that echoes the request's
 * FILENAME and MERGE_AND_DELETE, so the receiver can tell which file and request the result is
 * for. AudioCacheUpdater reuses read to load a map that is not registered.
 */
package com.lanmerix.pop.rock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file that AudioCacheSaver wrote, registers the map under the file's name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.pop.rock.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.pop.rock.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // The map is registered only when read returns; on any IOException nothing is
            // registered. The FileNotFoundException catch has to come before the IOException one
            // because it is a subclass.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanmerix.pop.rock.extra.FILENAME", filename);
        // The flag is passed through unchanged; the loader itself never merges or deletes
        // anything.
        broadcast.putExtra("com.lanmerix.pop.rock.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the app-private cache file filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            // Closing the DataInputStream also closes the buffered and file streams beneath it.
            in.close();
        }
    }
}
