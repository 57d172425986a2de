/*
 * Tests how the Audio519660 activity and Audio519660_PlaylistManager choose between loading the
 * saved playlist file and expanding the resource playlist. They watch the manager through
 * readStatus and the screen through the titles held by the RecyclerView adapter. setUp makes the
 * local server the JVM's HTTP proxy, so requests to audio.example get the bodies map's answers by
 * path; tearDown clears the proxy before stopping the server. Tests wait with AppHost.until for
 * SAVED and then settle before reading the list.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The playlist jobs through Audio519660 and the manager; a local server proxies audio.example. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio519660_playlist.json";
    /**
     * The four fixed resource tracks followed by the two entries of more_tracks.m3u, which replace
     * the fifth, playlist, entry.
     */
    private static final List<String> EXPANDED = Arrays.asList("First Track", "Second Track", "Third Track",
            "Live Radio", "Remote One", "Remote Two");
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = PlaylistBuilderTest.serve(bodies);
        // "one.mp3" resolves against /lists/ and "/songs/two.mp3" against the host root.
        bodies.put("/lists/more_tracks.m3u", "#EXTM3U\n#EXTINF:60,Remote One\none.mp3\n#EXTINF:60,Remote Two\n"
                + "/songs/two.mp3\n");
        // HttpURLConnection reads these properties for http URLs, which sends audio.example
        // traffic to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * The Playlist held by the list's adapter, which is what the screen shows.
     */
    private static Playlist shown(Activity activity) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : shown(activity).items) {
            titles.add(item.title);
        }
        return titles;
    }

    private PlaylistManagerStatus status() {
        return Audio519660_PlaylistManager.readStatus(app);
    }

    /**
     * Writes a one-track list to FILE under the resource playlist's id, with its timestamp moved
     * back by ageMillis so it looks that old.
     */
    private void save(long ageMillis) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio519660/playlist_959066_729038_519660", "");
        builder.setTracks(new String[]{"saved.mp3"}, new String[]{"Saved Track"}, new String[]{""},
                new String[]{"AUDIO_FILE"});
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(builder.build());
        store.timestamp -= ageMillis;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            store.write(out);
        }
    }

    /** LOAD finds no file, so the activity asks for EXPAND. */
    @Test
    public void firstStartExpandsShowsAndSaves() {
        Activity activity = AppHost.launch().get();
        AppHost.until(() -> status() == PlaylistManagerStatus.SAVED);
        AppHost.settle();
        assertEquals(EXPANDED, titles(activity));
        // The remote entry keeps the audio.example host, although the proxy served it.
        assertEquals("http://audio.example/lists/one.mp3", shown(activity).getItemUri(4));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void nextStartShowsTheFreshSavedList() throws IOException {
        // A list one minute old is shown as it is, without a new expansion.
        save(60000L);
        Activity activity = AppHost.launch().get();
        AppHost.until(() -> status() == PlaylistManagerStatus.SAVED);
        assertEquals(Arrays.asList("Saved Track"), titles(activity));
    }

    @Test
    public void staleSavedListIsExpandedAgain() throws IOException {
        // A list 25 hours old is replaced by a fresh expansion.
        save(25 * 3600000L);
        Activity activity = AppHost.launch().get();
        AppHost.until(() -> status() == PlaylistManagerStatus.SAVED);
        AppHost.settle();
        assertEquals(EXPANDED, titles(activity));
    }

    /** The refresh item animates until PLAYLIST_EXPANDED, or until an ERROR with ERROR_EXPANDING. */
    @Test
    public void refreshExpandsAgainWhileAnimating() {
        Activity activity = AppHost.launch().get();
        AppHost.until(() -> status() == PlaylistManagerStatus.SAVED);
        // The new body gives one remote track in place of two, so the refreshed list differs from
        // the first one.
        bodies.put("/lists/more_tracks.m3u", "#EXTM3U\n#EXTINF:60,Remote Three\nthree.mp3\n");
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.until(() -> !refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("First Track", "Second Track", "Third Track", "Live Radio", "Remote Three"),
                titles(activity));

        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the manager's current playlist while the refresh runs makes the expansion fail,
        // and the animation still stops.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        AppHost.until(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
    }

    /** onRestart reloads the saved file after SAVED and expands again after EXPANDED. */
    @Test
    public void restartReloadsOrExpandsByLastStatus() throws IOException {
        ActivityController<Activity> controller = AppHost.launch();
        AppHost.until(() -> status() == PlaylistManagerStatus.SAVED);
        // Stopping first makes the later restart go through onRestart.
        controller.pause().stop();
        AppHost.settle();
        // The file is overwritten while stopped, so with the status at SAVED the restart shows
        // "Saved Track".
        save(0L);
        controller.restart().resume();
        AppHost.settle();
        assertEquals(Arrays.asList("Saved Track"), titles(controller.get()));

        controller.pause().stop();
        AppHost.settle();
        // Forces the status to EXPANDED; commit writes it before onRestart reads it, so the
        // restart expands again even though the file holds "Saved Track".
        app.getSharedPreferences("com.lanmerix.pop.rock.Audio519660.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistManagerStatus.EXPANDED.name()).commit();
        controller.restart().resume();
        AppHost.until(() -> status() == PlaylistManagerStatus.SAVED);
        AppHost.settle();
        assertEquals(EXPANDED, titles(controller.get()));
    }
}
