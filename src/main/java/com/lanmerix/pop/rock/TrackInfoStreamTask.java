package com.lanmerix.pop.rock;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to the callback on the main
 * thread.
 */
public class TrackInfoStreamTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public TrackInfoStreamTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL is fetched here with no extra headers. This is why it runs in
            // doInBackground, off the main thread.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The URL can't be reached or read as media.
            return null;
        } finally {
            // Released on every path, including failures.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
