package com.lanmerix.pop.rock;

/**
 * The kind of a track. The entries of R.array.Audio519660_track_types are these names.
 */
public enum TrackType {
    /** A file bundled in the app's assets. */
    ASSET,
    /** A remote audio file. */
    AUDIO_FILE,
    /** A remote live stream. */
    LIVE_STREAM,
    /** A remote playlist of audio files; expanding it gives AUDIO_FILE tracks. */
    PLAYLIST;

    /**
     * A live stream, which can't be downloaded.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Only PLAYLIST. The constants must keep the names used in R.array.Audio519660_track_types.
     */
    public boolean isPlaylist() {
        return this == PLAYLIST;
    }
}
