package com.lanmerix.pop.rock;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch the information shown in the track info dialog. The activity keeps
 * the running task so that cancelling the progress dialog can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     *
     * @return the tags, or null when the file has none of them
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks.
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with none of the three tags is reported the same way as a file that can't be
        // read.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    /**
     * release declares IOException. Swallowing it lets callers use this from a finally block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
