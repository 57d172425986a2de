package com.lanmerix.pop.rock;

/**
 * The tags of an audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * TrackInfoTask.readTags builds one only when at least one field is non-null.
     */
    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
