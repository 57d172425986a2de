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
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Serves each path's body (404 for others) on 127.0.0.1; also answers proxy-form requests. */
    static HttpServer serve(Map<String, String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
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

    private static String[] titles(int n) {
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = "T" + i;
        }
        return titles;
    }

    private static List<String> describe(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            result.add(item.uri + "|" + item.title + "|" + item.trackType);
        }
        return result;
    }

    @Test
    public void expandsM3uAndPlsAndKeepsWhatCantBeRead() {
        bodies.put("/lists/mix.m3u", "#EXTM3U\n#EXTINF:120,Song One\nsongs/one.mp3\n\n../two.mp3\n"
                + "http://cdn.example/three.mp3\n");
        bodies.put("/radio/stations", "[playlist]\r\nNumberOfEntries=2\r\nFile2=/other/live2\r\n"
                + "File1=live\r\nTitle1=Radio One\r\n");
        bodies.put("/page", "<html><body>Not a playlist</body></html>");
        String[] files = {"first_track.wav", url("/lists/mix.m3u"), url("/radio/stations"), url("/missing.m3u"),
                url("/page")};
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        Playlist playlist = builder.addTracks(files, titles(5), new String[5],
                new String[]{"ASSET", "PLAYLIST", "STREAM_PLAYLIST", "PLAYLIST", "PLAYLIST"}).build();
        assertEquals(Arrays.asList("first_track.wav|T0|ASSET",
                url("/lists/songs/one.mp3") + "|Song One|AUDIO_FILE",
                url("/two.mp3") + "|null|AUDIO_FILE",
                "http://cdn.example/three.mp3|null|AUDIO_FILE",
                url("/radio/live") + "|Radio One|LIVE_STREAM",
                url("/other/live2") + "|null|LIVE_STREAM",
                url("/missing.m3u") + "|T3|PLAYLIST",
                url("/page") + "|T4|PLAYLIST"), describe(playlist));
        assertEquals(PlaylistBuilder.PlaylistBuilderSource.FINISHED, builder.state);
    }

    @Test
    public void cancelStopsBeforeTheNextEntry() {
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        server.createContext("/cancel.m3u", exchange -> {
            builder.cancel();
            byte[] bytes = "#EXTM3U\none.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        Playlist playlist = builder.addTracks(new String[]{url("/cancel.m3u"), "second_track.wav"}, titles(2),
                new String[2], new String[]{"PLAYLIST", "ASSET"}).build();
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
        Playlist playlist = builder.build();
        assertEquals(Arrays.asList("first_track.wav|First Track|ASSET", "second_track.wav|Second Track|ASSET",
                "http://audio.example/songs/third_track.mp3|Third Track|AUDIO_FILE",
                "http://stream.example:8000/live|Live Radio|LIVE_STREAM",
                "http://audio.example/lists/more_tracks.m3u|More Tracks|PLAYLIST"), describe(playlist));
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        builder.setTracks(new String[]{"a", "b", "c"}, titles(3), new String[3], new String[]{"ASSET", "ASSET", "ASSET"});
        Playlist p = builder.build();
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.next(AdvanceReason.COMPLETED));
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(AdvanceReason.COMPLETED));

        p.shuffleMode = ShuffleMode.SHUFFLE;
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
    public void storeRoundTripAndErrors() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        PlaylistStore missing = new PlaylistStore();
        try {
            missing.load(app, "absent");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(PlaylistStore.State.FAILED, missing.state);
        }
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("garbage", 0))) {
            out.writeUTF("{\"not\": \"a saved list\"}");
        }
        try {
            new PlaylistStore().load(app, "garbage");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            // unreadable
        }

        PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.id = "list";
        builder.activityClassName = "Some";
        builder.source = PlaylistBuilder.PlaylistBuilderSource.RESOURCES;
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.shuffleMode = ShuffleMode.SHUFFLE;
        builder.setTracks(new String[]{"a", "http://b"}, titles(2), new String[]{"", "d"},
                new String[]{"ASSET", "LIVE_STREAM"});
        Playlist saved = builder.build();
        saved.folder = "music";
        saved.items.get(1).artist = "Artist";
        saved.items.get(1).album = "Album";
        saved.items.get(1).year = "1999";
        saved.setCurrentIndex(1);
        saved.state = AudioService.PlaybackState.Paused;
        PlaylistStore store = new PlaylistStore(saved);
        store.timestamp = 1234L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("list", 0))) {
            store.write(out);
        }
        PlaylistStore loadedStore = new PlaylistStore();
        loadedStore.load(app, "list");
        assertEquals(PlaylistStore.State.FINISHED, loadedStore.state);
        assertEquals(1234L, loadedStore.timestamp);
        Playlist loaded = new Playlist(loadedStore, app, (byte) 0);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.folder, saved.activityClassName, saved.origin,
                saved.source, saved.shuffleMode, saved.repeatMode, saved.items, saved.shuffleOrder, 1,
                AudioService.PlaybackState.Paused),
                Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.activityClassName, loaded.origin,
                        loaded.source, loaded.shuffleMode, loaded.repeatMode, loaded.items, loaded.shuffleOrder,
                        loaded.getCurrentIndex(), loaded.state));
    }
}
