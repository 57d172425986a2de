package com.lanmerix.pop.rock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The data goes to "name.part" first, which becomes the file only when
 * the whole body has arrived, so a stopped or failed download leaves no file that looks finished.
 */
public class Downloader {

    /**
     * Follows a download: the buffer size (progress is reported each time the buffer is full and
     * at the end), the total size when the reply gives it, and the bytes so far.
     */
    public interface Listener {
        int computeBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytes);
    }

    /**
     * Downloads uri to the file to, asking for the MIME types in accept (the Accept header, when
     * not null). A reply that is not 2xx or whose type is in unacceptableMimeTypes is an
     * IOException. When the listener stops it, the method returns without making the file.
     */
    public static void download(String uri, File to, String accept, Collection<String> unacceptableMimeTypes,
                                Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Sits next to the target file, so the rename stays within one folder.
        File part = new File(to.getPath() + ".part");
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200-299 fails before the part file is created.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; the
                // set must hold lowercase types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // -1 when the reply gives no length or the length does not fit in an int.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.computeBufferSize()];
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                long bytes = 0;
                int filled = 0;
                int count = 0;
                // A negative count marks the end of the stream; several reads can go into one
                // buffer, so progress is reported per full buffer, not per read.
                while (!stopped && count >= 0) {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    // At the end a partly filled buffer is still written, but an empty one is not,
                    // so onProgress never gets the same total twice.
                    if (filled == buffer.length || (count < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        filled = 0;
                        stopped = listener.onProgress(bytes);
                    }
                }
            } finally {
                // Closed before the rename so all written data is in the part file first.
                out.close();
                in.close();
            }
            // A stopped download skips the rename, and the finally below then deletes its part
            // file.
            if (!stopped && !part.renameTo(to)) {
                throw new IOException("Unable to rename " + part + " to " + to);
            }
        } finally {
            // Gone after the rename; a stopped or failed download's part file goes here.
            part.delete();
            connection.disconnect();
        }
    }
}
