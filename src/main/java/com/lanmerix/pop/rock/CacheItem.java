package com.lanmerix.pop.rock;

/**
 * One entry of an AudioCacheMap: where the downloaded file is and what is happening to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The file's name in the cache folder; empty when no download path was set.
     */
    public String fileName = "";
    /**
     * Every new item starts as NONE; empty() relies on these field defaults rather than setting
     * anything.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is on storage.
     */
    public boolean pinned;
    /**
     * The saved download progress.
     */
    public int progress;

    /**
     * A new item with no file, state NONE and not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
