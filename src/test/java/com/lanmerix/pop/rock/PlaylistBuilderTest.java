/*
 * Tests for Playlist.PlaylistBuilder, which expands M3U and PLS entries fetched over HTTP, and for
 * cancelling a build, building from the app's resource arrays, the next/previous index rules under
 * shuffle and repeat, and the PlaylistStore file round trip. Before each test, setUp starts a
 * fresh server on a free port, which answers from the bodies map by request path, and tearDown
 * stops it. Tests fill bodies before building, and url() turns a path into an absolute address on
 * that port. serve is static so that PlaylistManagerTest can reuse it as a proxy.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import com.lanmerix.pop.rock.Playlist.AdvanceReason;
import com.lanmerix.pop.rock.Playlist.PlaylistBuilder;
import com.lanmerix.pop.rock.Playlist.PlaylistStore;
import com.lanmerix.pop.rock.Playlist.RepeatMode;
import com.lanmerix.pop.rock.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Expansion of M3U / PLS entries, the builder, the store's file and the next/previous rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
    /**
     * A concurrent map because the server's handler thread reads it while the test thread writes
     * to it.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Serves each path's body (404 for others) on 127.0.0.1, also as an HTTP proxy. */
    static HttpServer serve(Map<String, String> bodies) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is used, so a proxied request whose URI carries another host is still
            // looked up by path alone.
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends a 404 with no body; a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        server = serve(bodies);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * One "uri|title|trackType" string per item; a missing title prints as "null".
     */
    private static List<String> describe(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            result.add(item.uri + "|" + item.title + "|" + item.trackType);
        }
        return result;
    }

    @Test
    public void expandsM3uAndPlsAndKeepsWhatCantBeRead() {
        // The EXTINF title goes to the next entry and the blank line is skipped; "songs/one.mp3"
        // resolves against /lists/ to /lists/songs/one.mp3, "../two.mp3" resolves to /two.mp3, and
        // the absolute URL is kept.
        bodies.put("/lists/mix.m3u", "#EXTM3U\n#EXTINF:120,Song One\nsongs/one.mp3\n\n../two.mp3\n"
                + "http://cdn.example/three.mp3\n");
        // PLS entries follow their numbers, not line order: File1 "live" comes first, resolves
        // against /radio/stations to /radio/live and takes Title1, while File2 "/other/live2" has
        // no title.
        bodies.put("/radio/stations", "[playlist]\r\nNumberOfEntries=2\r\nFile2=/other/live2\r\n"
                + "File1=live\r\nTitle1=Radio One\r\n");
        bodies.put("/page", "<html><body>Not a playlist</body></html>");
        // The asset is kept as it is, while the 404 and the HTML page cannot be expanded and stay
        // as PLAYLIST entries with their own titles.
        String[] files = {"first_track.wav", url("/lists/mix.m3u"), url("/radio/stations"), url("/missing.m3u"),
                url("/page")};
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        Playlist playlist = builder.addTracks(files, new String[]{"T0", "T1", "T2", "T3", "T4"}, new String[5],
                new String[]{"ASSET", "PLAYLIST", "PLAYLIST", "PLAYLIST", "PLAYLIST"}).build();
        assertEquals(Arrays.asList("first_track.wav|T0|ASSET",
                url("/lists/songs/one.mp3") + "|Song One|AUDIO_FILE",
                url("/two.mp3") + "|null|AUDIO_FILE",
                "http://cdn.example/three.mp3|null|AUDIO_FILE",
                url("/radio/live") + "|Radio One|AUDIO_FILE",
                url("/other/live2") + "|null|AUDIO_FILE",
                url("/missing.m3u") + "|T3|PLAYLIST",
                url("/page") + "|T4|PLAYLIST"), describe(playlist));
        // The builder ends as FINISHED even though two entries could not be read.
        assertEquals(PlaylistBuilder.PlaylistBuilderSource.FINISHED, builder.state);
    }

    @Test
    public void cancelStopsBeforeTheNextEntry() {
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        // This context is more specific than "/", so it handles the request; it cancels while the
        // first entry is being fetched.
        server.createContext("/cancel.m3u", exchange -> {
            builder.cancel();
            byte[] bytes = "#EXTM3U\none.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        Playlist playlist = builder.addTracks(new String[]{url("/cancel.m3u"), "second_track.wav"}, new String[2],
                new String[2], new String[]{"PLAYLIST", "ASSET"}).build();
        // The fetched list is still expanded, with "one.mp3" resolved against the root, but the
        // cancel keeps second_track.wav from being added.
        assertEquals(Arrays.asList(url("/one.mp3") + "|null|AUDIO_FILE"), describe(playlist));
        assertTrue(builder.isCancelled());
    }

    /** The app's arrays hold a remote playlist; setTracks keeps every entry as it is. */
    @Test
    public void resourceListIsExpandableAndBuiltAsItIs() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app));
        Resources res = app.getResources();
        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.setTracks(res.getStringArray(R.array.Audio519660_track_files),
                res.getStringArray(R.array.Audio519660_track_titles),
                res.getStringArray(R.array.Audio519660_track_descriptions),
                res.getStringArray(R.array.Audio519660_track_types));
        List<String> tracks = describe(builder.build());
        assertEquals(5, tracks.size());
        // Unlike addTracks in the first test, the remote .m3u stays a single PLAYLIST entry.
        assertEquals("http://audio.example/lists/more_tracks.m3u|More Tracks|PLAYLIST", tracks.get(4));
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        builder.setTracks(new String[]{"a", "b", "c"}, new String[3], new String[3], new String[]{"ASSET", "ASSET", "ASSET"});
        Playlist p = builder.build();
        // A new list starts before its first track, at -1.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        // Going back from index 0 wraps around to the last track.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.next(AdvanceReason.COMPLETED));
        // With repeat OFF, completing the last track returns -1 and the current index stays at 2.
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track only on completion; a manual next still advances and wraps
        // from 2 to 0.
        assertEquals(2, p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps a completion from the last index back to 0.
        assertEquals(0, p.next(AdvanceReason.COMPLETED));

        p.shuffleMode = ShuffleMode.SHUFFLE;
        // Steps follow the shuffle order 2, 0, 1: from -1 next gives 2 and then 0; previous goes
        // back to 2 and wraps to 1; completing 1, the end of the order, gives -1, while a manual
        // next wraps to 2.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(-1);
        assertEquals(2, p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
    }

    @Test
    public void storeSavesEverythingAndRejectsMissingOrForeignFiles() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // A file that exists but holds no saved list, used to tell it apart from a missing one.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("foreign", 0))) {
            out.writeUTF("{\"not\": \"a saved list\"}");
        }
        for (String name : new String[]{"absent", "foreign"}) {
            try {
                new PlaylistStore().load(app, name);
                // Reached only when load does not throw; the AssertionError is not caught by the
                // IOException handler.
                fail();
            } catch (IOException e) {
                // A missing file fails with FileNotFoundException, the foreign file with another
                // IOException.
                assertEquals(name.equals("absent"), e instanceof FileNotFoundException);
            }
        }
        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.setTracks(new String[]{"a", "http://b"}, new String[]{"A", "B"}, new String[]{"", "d"},
                new String[]{"ASSET", "LIVE_STREAM"});
        Playlist p = builder.build();
        p.id = "list";
        p.folder = "music";
        p.activityClassName = "Some";
        p.source = PlaylistBuilder.PlaylistBuilderSource.RESOURCES;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // The item is changed after build, so these fields are checked for surviving the write and
        // load.
        AudioItem item = p.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        p.setCurrentIndex(1);
        p.state = AudioService.PlaybackState.Paused;
        PlaylistStore store = new PlaylistStore(p);
        // A fixed timestamp, so the assertion below can check that the exact value is read back.
        store.timestamp = 1234L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("list", 0))) {
            store.write(out);
        }
        store = new PlaylistStore();
        store.load(app, "list");
        assertEquals(1234L, store.timestamp);
        Playlist q = new Playlist(store, app, (byte) 0);
        // One list comparison covers every field at once; the items and shuffle order compare
        // through their elements' equals, and the restored current index must be 1.
        assertEquals(Arrays.asList(p.id, p.name, p.folder, p.activityClassName, p.origin, p.source, p.shuffleMode,
                p.repeatMode, p.items, p.shuffleOrder, 1, p.state), Arrays.asList(q.id, q.name, q.folder,
                q.activityClassName, q.origin, q.source, q.shuffleMode, q.repeatMode, q.items, q.shuffleOrder,
                q.getCurrentIndex(), q.state));
    }
}
