package com.lanmerix.pop.rock;

/**
 * Receives the tags read by TrackInfoAssetTask or TrackInfoStreamTask, on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * @param trackInfo the tags of the track, or null when none could be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
