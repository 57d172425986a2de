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
    PLAYLIST,
    /** A remote playlist of live streams; expanding it gives LIVE_STREAM tracks. */
    STREAM_PLAYLIST;

    /**
     * A live stream, or a playlist of them that could not be expanded: neither can be downloaded.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM || this == STREAM_PLAYLIST;
    }

    public boolean isPlaylist() {
        return this == PLAYLIST || this == STREAM_PLAYLIST;
    }
}
