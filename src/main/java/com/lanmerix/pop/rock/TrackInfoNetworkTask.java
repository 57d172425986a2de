package com.lanmerix.pop.rock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the Shoutcast status page of a live stream ("stream URL/7.html"). Its body holds one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, separated by commas (the title may hold commas itself).
 */
public class TrackInfoNetworkTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {

        /**
         * Called on the main thread with the metadata, or with StreamMetadata.empty() on failure.
         */
        void onMetadata(StreamMetadata metadata);

        /**
         * Called on the task's thread before onMetadata when the page can't be read: code -1 when
         * the reply holds no status line, -2 on an I/O failure, -3 for a malformed URL.
         */
        void onError(String uri, int code);
    }

    private final Listener listener;

    public TrackInfoNetworkTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        String uri = uris[0];
        int code;
        try {
            String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
            // A URI with no known scheme throws MalformedURLException here, which gives code -3.
            URLConnection connection = new URL(base + "/7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The whole reply is held in memory and then decoded as UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            StreamMetadata metadata = parse(out.toString("UTF-8"));
            if (metadata != null) {
                return metadata;
            }
            // The page was read but had no parsable status line.
            code = -1;
        } catch (MalformedURLException e) {
            code = -3;
        } catch (IOException e) {
            code = -2;
        }
        // Runs on the worker thread. onMetadata then receives the empty instance on the main
        // thread.
        listener.onError(uri, code);
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadata(metadata);
    }

    /**
     * @return the metadata of the page's status line, or null when it has none
     */
    private static StreamMetadata parse(String page) {
        // Tags are stripped first. "<body>5,1,10,100,4,128,Artist - Song, Live</body>" gives seven
        // fields with the title "Artist - Song, Live". The limit of 7 keeps the title's commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or any count that is not an integer, gives null and so code -1.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
