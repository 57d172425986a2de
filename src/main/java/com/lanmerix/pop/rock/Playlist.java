package com.lanmerix.pop.rock;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with its play order, repeat mode and current track. The activity, the playlist
 * manager and the audio service each hold one; lists with the same id are the same playlist.
 */
public class Playlist {

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the list moves on: MANUAL from the buttons, COMPLETED when a track has finished playing.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * The identity of the list: isSameAs compares nothing else.
     */
    public String id;
    public String name;
    /**
     * The assets folder of the ASSET tracks; null when they are at the root of the assets.
     */
    public String folder;
    public String activityClassName;
    public PlaylistOrigin origin;
    public PlaylistBuilder.PlaylistBuilderSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indices: the play order in SHUFFLE mode.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Carried from a list to its expansion; neither is saved.
     */
    public Map<String, String> attributes;
    public Map<String, String> settings;
    public Map<String, String> options;
    public Map<String, String> extras;
    /**
     * -1 until a track is chosen.
     */
    private int currentIndex = -1;

    /**
     * Lists come only from the builder or the store.
     */
    private Playlist() {
    }

    /**
     * Builds the list that the store has loaded.
     */
    Playlist(PlaylistStore store, Context context, byte flags) {
        // Takes the loaded items and shuffleOrder lists themselves, not copies; context and flags
        // are not read, and the four maps stay null.
        Playlist loaded = store.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.folder = loaded.folder;
        this.activityClassName = loaded.activityClassName;
        this.origin = loaded.origin;
        this.source = loaded.source;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.state = loaded.state;
        this.currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the resource track list holds a playlist-type entry, which the manager expands.
     */
    public static boolean isExpandable(Context context) {
        // Every entry must be a TrackType constant name, or valueOf throws
        // IllegalArgumentException.
        for (String type : context.getResources().getStringArray(R.array.Audio519660_track_types)) {
            if (TrackType.valueOf(type).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two lists are compared field by field. A list keeps no state beyond its
     * public fields, so there is nothing to bring up to date first.
     */
    public static void verifyState() {
    }

    /**
     * The same playlist: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void shuffle() {
        // The order covers exactly the current items; after items change it must be made again, or
        // indexAt can return indices that no longer exist.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, null when out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; -1 makes next() start at the first position and previous() at the
        // last.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the next track of the play order and returns its index. A manual move wraps from
     * the last track to the first. On COMPLETED, ONE_TRACK stays on the track, ALL_TRACKS wraps
     * and OFF returns -1 after the last track, leaving the current index where it was. With no
     * current track the first of the order is chosen.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Needs a valid current track; with none, ONE_TRACK falls through and picks the first of
        // the order like the other modes.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, positionOf gives -1, so position 0. In SHUFFLE with order [2, 0,
        // 1] and current 0: position 1 + 1 = 2, so the next index is 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            // Leaves currentIndex on the last track so the caller sees the end with that track
            // still current.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index, wrapping from the
     * first to the last (also when no track was current).
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no current track this is -1 - 1 = -2, which wraps to the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * The place of an item index in the play order; -1 when it has none.
     */
    private int positionOf(int index) {
        // In SEQUENTIAL the play order is the item order, so index and position are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Needs shuffleOrder to hold size() entries; a shorter one throws
        // IndexOutOfBoundsException here.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the parallel resource arrays, either as they are (setTracks) or with
     * every remote playlist entry fetched and replaced by its tracks (addTracks).
     */
    public static class PlaylistBuilder {

        /**
         * RESOURCES is where a list came from; the other values are the builder's own progress
         * (its state field).
         */
        public enum PlaylistBuilderSource {
            RESOURCES,
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * Used for both the connect and the read timeout of fetch: 10 s each.
         */
        private static final int TIMEOUT_MILLIS = 10000;
        /**
         * Matches FileN= and TitleN= in any case; group 2 is the entry number, group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        public String id;
        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public PlaylistBuilderSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public Map<String, String> attributes;
        public Map<String, String> settings;
        public Map<String, String> options;
        public Map<String, String> extras;
        /**
         * Volatile because other threads read the progress while addTracks runs.
         */
        public volatile PlaylistBuilderSource state = PlaylistBuilderSource.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by cancel() from another thread and read between entries.
         */
        private volatile boolean cancelled;

        /**
         * A builder for a list named after the app.
         */
        public PlaylistBuilder(Context context) {
            // The id stays null.
            this.name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The tracks as the arrays give them, playlist entries included.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks; every array must be at least as long as files.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
            }
        }

        /**
         * Adds the tracks of the arrays, each remote playlist entry replaced by the tracks it lists.
         * An entry that can't be fetched or parsed stays as it is. cancel() stops before the next
         * entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Unlike setTracks, appends to any tracks already in the builder.
            state = PlaylistBuilderSource.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i]));
                if (item.trackType.isPlaylist() && item.hasWebUri()) {
                    try {
                        // parse throws on a list with no tracks, so a successful expansion always
                        // adds at least one.
                        items.addAll(parse(item.uri, fetch(item.uri)));
                        continue;
                    } catch (IOException e) {
                        // Malformed URLs, HTTP errors, timeouts and unreadable bodies all keep the
                        // entry.
                        Log.w("Playlist", "Keeping the entry " + item.uri + ": " + e);
                    }
                }
                items.add(item);
            }
            // After a cancel the state stays CANCELLED, and the tracks added so far remain.
            if (!cancelled) {
                state = PlaylistBuilderSource.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.activityClassName = activityClassName;
            playlist.origin = origin;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.attributes = attributes;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            // A copy, so later setTracks or addTracks calls leave a built list alone.
            playlist.items = new ArrayList<>(items);
            // Always makes a fresh random order, whatever shuffleMode is.
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            // addTracks tests cancelled, not state, between entries and before marking FINISHED.
            cancelled = true;
            state = PlaylistBuilderSource.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static String fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                // The whole body is held in memory and decoded as UTF-8, whatever charset the
                // reply names.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads a PLS (by its [playlist] header or extension) or M3U (by its #EXTM3U header or
         * extension) body into audio file tracks, their URLs resolved against the playlist's.
         */
        static List<AudioItem> parse(String uri, String body) throws IOException {
            URL base = new URL(uri);
            // Lowercased so ".PLS" and ".M3U8" match; getPath leaves out the query string.
            String path = base.getPath().toLowerCase();
            // Removes a byte order mark so the header tests still find "[playlist]" or "#EXTM3U"
            // at the start.
            String text = body.replace("\uFEFF", "").trim();
            String[] lines = text.split("\r\n|\r|\n");
            List<AudioItem> result = new ArrayList<>();
            // PLS is tested first, so a "[playlist]" body at an .m3u path is read as PLS.
            if (text.toLowerCase().startsWith("[playlist]") || path.endsWith(".pls")) {
                // TreeMap orders entries by number, so File10 comes after File2, gaps are skipped
                // and a repeated number keeps its last value.
                Map<Integer, String> files = new TreeMap<>();
                Map<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    Matcher matcher = PLS_LINE.matcher(line.trim());
                    if (matcher.matches()) {
                        Integer number = Integer.valueOf(matcher.group(2));
                        String value = matcher.group(3).trim();
                        if (matcher.group(1).equalsIgnoreCase("file")) {
                            files.put(number, value);
                        } else {
                            titles.put(number, value);
                        }
                    }
                }
                // A Title with no File of the same number is ignored.
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    // Relative entries resolve against the playlist's URL: "b.mp3" in a list at
                    // ".../x/list.pls" becomes ".../x/b.mp3".
                    result.add(new AudioItem(new URL(base, file.getValue()).toString(),
                            emptyToNull(titles.get(file.getKey())), null, TrackType.AUDIO_FILE));
                }
            } else if (text.startsWith("#EXTM3U") || path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                // Unlike "[playlist]", "#EXTM3U" is matched case-sensitively. The title of the
                // last #EXTINF goes to the next URL line only.
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:123,Artist - Song"
                        // gives "Artist - Song".
                        title = comma >= 0 ? emptyToNull(line.substring(comma + 1).trim()) : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        result.add(new AudioItem(new URL(base, line).toString(), title, null, TrackType.AUDIO_FILE));
                        // Reset so a URL line with no #EXTINF of its own gets no title.
                        title = null;
                    }
                }
            } else {
                // addTracks then keeps the entry as it is.
                throw new IOException("Neither M3U nor PLS: " + uri);
            }
            if (result.isEmpty()) {
                throw new IOException("No tracks in " + uri);
            }
            return result;
        }

        private static String emptyToNull(String s) {
            return s == null || s.length() == 0 ? null : s;
        }
    }

    /**
     * Writes a list to, and reads it from, an app-private file in a plain format of DataOutput
     * values: everything a loaded list needs to equal the saved one, with the time of saving.
     */
    public static class PlaylistStore {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * The first int of every saved file; load rejects a file that starts with anything else.
         */
        private static final int MAGIC = 0x504c5331;

        public volatile State state = State.PENDING;
        /**
         * When the list was saved (System.currentTimeMillis()).
         */
        public long timestamp;
        /**
         * Set by the saving constructor, or by a load that read the whole file.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        /**
         * A store to save the list; its timestamp is now.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * load reads these fields in exactly this order; the format has no field names and no
         * version besides the magic number. The four maps are not written.
         */
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.folder);
            writeString(out, playlist.activityClassName);
            writeEnum(out, playlist.origin);
            writeEnum(out, playlist.source);
            writeEnum(out, playlist.shuffleMode);
            writeEnum(out, playlist.repeatMode);
            writeEnum(out, playlist.state);
            out.writeInt(playlist.currentIndex);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
                writeEnum(out, item.trackType);
            }
            // Written after the items, as load expects.
            out.writeInt(playlist.shuffleOrder.size());
            for (Integer index : playlist.shuffleOrder) {
                out.writeInt(index);
            }
        }

        /**
         * Reads the list from the app-private file. Throws FileNotFoundException when there is no
         * such file and IOException when it can't be read as a saved list. A cancel during the
         * read leaves the state CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // openFileInput throws FileNotFoundException, an IOException, so a missing file also
            // leaves the state FAILED.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a saved playlist: " + fileName);
                }
                Playlist p = new Playlist();
                timestamp = in.readLong();
                p.id = readString(in);
                p.name = readString(in);
                p.folder = readString(in);
                p.activityClassName = readString(in);
                p.origin = readEnum(in, PlaylistOrigin.class);
                p.source = readEnum(in, PlaylistBuilder.PlaylistBuilderSource.class);
                p.shuffleMode = readEnum(in, ShuffleMode.class);
                p.repeatMode = readEnum(in, RepeatMode.class);
                p.state = readEnum(in, AudioService.PlaybackState.class);
                p.currentIndex = in.readInt();
                for (int i = in.readInt(); i > 0; i--) {
                    // Checked before each item; returning here keeps the earlier playlist, and the
                    // state stays CANCELLED, not FAILED.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates the arguments left to right, matching the order write uses
                    // for uri, title and description.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), null);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    item.trackType = readEnum(in, TrackType.class);
                    p.items.add(item);
                }
                // Not checked for a cancel.
                for (int i = in.readInt(); i > 0; i--) {
                    p.shuffleOrder.add(in.readInt());
                }
                // Replaced only after a complete read, so a failed or cancelled load keeps the
                // earlier playlist.
                playlist = p;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (RuntimeException e) {
                // A constant name that no enum has.
                state = State.FAILED;
                throw new IOException("Unreadable playlist: " + fileName, e);
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // A flag before each string lets null round-trip; writeUTF throws
            // UTFDataFormatException on a string longer than 65535 encoded bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
            writeString(out, value != null ? value.name() : null);
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
            String name = readString(in);
            // An unknown name makes valueOf throw IllegalArgumentException, which load turns into
            // an IOException.
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
