package com.lanmerix.pop.rock;

/**
 * The status of a Shoutcast stream, as its status page (7.html) gives it.
 */
public class StreamMetadata {
    /**
     * All counts zero and an empty title. TrackInfoNetworkTask returns it on every failure.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 when the stream is up, 0 when it is down.
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * The rest of the status line after the sixth comma, so it may hold commas.
     */
    private final String songTitle;

    public StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no metadata"; callers compare with it by identity.
     */
    public static StreamMetadata empty() {
        // A parsed page whose counts are all zero is a different instance, so identity comparison
        // never mistakes it for this.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
