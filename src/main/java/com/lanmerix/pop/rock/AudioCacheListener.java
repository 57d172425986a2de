package com.lanmerix.pop.rock;

/**
 * Implemented by the service that keeps the audio cache; StatusListener hears of each cache
 * item's new state.
 */
public interface AudioCacheListener {

    /**
     * Told of every state change of a cache item.
     */
    interface StatusListener {
        /**
         * uri is the item's key in its AudioCacheMap.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
