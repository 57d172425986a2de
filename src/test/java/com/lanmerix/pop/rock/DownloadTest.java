/*
 * Runs downloads end to end against a JDK HttpServer bound to a free loopback port. Each test
 * redirects row 2 of the track list to a path on that server, picks a context-menu entry, and then
 * checks item states, pinning, files in the cache directory and the local broadcasts. The receiver
 * registered in setUp turns every broadcast into a short event name, and PROGRESS events also
 * carry their byte count. The requested latch opens once response headers go out. The release
 * latch holds a slow.mp3 reply halfway through its body until a test or tearDown lets it go.
 */
package com.lanmerix.pop.rock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads from the track context menu, through AudioCacheService and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * These 21 bytes are the body of every reply except page.mp3, so a full download reports a
     * progress of 21.
     */
    private static final byte[] AUDIO = "ID3 some audio frames".getBytes(UTF_8);
    /**
     * Both lists are copy-on-write because the server's handler thread adds to accepts while the
     * test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private Audio519660 activity;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = (Audio519660) AppHost.launch().get();
        AppHost.until(() -> activity.recyclerView.getAdapter() != null);
        cache = AppHost.service(AudioCacheService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot and, for PROGRESS, appends the byte count; for
                // example, a finished 21-byte transfer is logged as "PROGRESS21".
                events.add(action.substring(action.lastIndexOf('.') + 1) + (action.endsWith("PROGRESS")
                        ? intent.getLongExtra("com.lanmerix.pop.rock.extra.PROGRESS_BYTES", 0) : ""));
            }
        }, CacheServiceTest.filter("DOWNLOADING", "DOWNLOADED", "SAVED", "ERROR",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"));
        // Port 0 lets the OS pick a free port; base is later built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // A page.mp3 path gets an HTML body labeled text/html, which the download must treat
            // as an error rather than audio.
            boolean page = path.endsWith("page.mp3");
            byte[] body = page ? "<html>Not found</html>".getBytes(UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact body length is declared up front, so the client knows when the body is
            // complete even when it arrives in two parts.
            exchange.sendResponseHeaders(200, body.length);
            requested.countDown();
            try {
                // For slow.mp3, five bytes are written and flushed, and then the handler blocks
                // for up to 20 s until release opens, which leaves the download in progress.
                if (path.endsWith("slow.mp3")) {
                    exchange.getResponseBody().write(body, 0, 5);
                    exchange.getResponseBody().flush();
                    release.await(20, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(body, 5, body.length - 5);
                } else {
                    exchange.getResponseBody().write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread still sees the interruption
                // after the catch.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/";
    }

    @After
    public void tearDown() {
        // Opens release first so a handler still blocked on slow.mp3 can finish before the server
        // stops with no delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadIsPinnedBroadcastAndSavedAndAnHtmlReplyIsAnError() throws Exception {
        String uri = track(base + "third_track.mp3");
        choose(12);
        AppHost.until(() -> events.contains("SAVED"));
        // Removes the one PROGRESS event for the full 21 bytes and fails if it is missing; the
        // exact order of the other events is checked next.
        assertTrue(events.remove("PROGRESS" + AUDIO.length));
        assertEquals("[DOWNLOADING, DOWNLOADED, SAVED]", events.toString());
        assertEquals("[audio/*]", accepts.toString());
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(cache.getFilePath(uri));
        // The saved file is named after the last segment of the URI and lives in the map's cache
        // directory.
        assertEquals(new File(cache.activeMap.getCacheDir(), "third_track.mp3"), file);
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The HTML reply must end in ERROR, stay unpinned, and leave only the earlier file in the
        // directory.
        String page = track(base + "page.mp3");
        choose(12);
        AppHost.until(() -> events.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.getItem(page).pinned);
        assertEquals("[third_track.mp3]", Arrays.toString(file.getParentFile().list()));
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedFile() {
        String uri = track(base + "third_track.mp3");
        choose(11);
        AudioService player = AppHost.service(AudioService.class);
        AppHost.until(player::isPlaying);
        assertEquals(uri, player.getCurrentItem().uri);
        // Not streaming means playback comes from the downloaded local file.
        assertFalse(player.isStreaming());
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFinishedFile() throws Exception {
        String uri = track(base + "slow.mp3");
        choose(12);
        // Waiting for the headers ensures the request reached the server before the state check
        // and the cancel.
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        AppHost.until(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        choose(13);
        // As the system does, the downloader that stopped itself is destroyed (its queue dropped).
        FileDownloader downloader = AppHost.service(FileDownloader.class);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        release.countDown();
        // lastIndexOf greater than indexOf means CANCELLED has arrived at least twice.
        AppHost.until(() -> events.lastIndexOf("CANCELLED") > events.indexOf("CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.getItem(uri).pinned);
        // The cancelled download must leave the cache directory empty, with no partial file.
        assertEquals("[]", Arrays.toString(new File(cache.activeMap.getCacheDir()).list()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelWhileQueuedSkipsThatDownload() throws Exception {
        String running = track(base + "slow.mp3");
        choose(12);
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        // The first download is still blocked on the server, so this second request must wait its
        // turn and report QUEUED.
        String queued = track(base + "queued.mp3");
        choose(12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(queued).state);
        // Row 2 now points at the queued URI, so the cancel hits the waiting download while the
        // running one completes.
        choose(13);
        release.countDown();
        AppHost.until(() -> cache.getItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(running).state);
        assertEquals("[slow.mp3]", Arrays.toString(new File(cache.activeMap.getCacheDir()).list()));
    }

    @Test
    public void offlineDownloadReturnsFalseAndPutsUpNoNotification() {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(track(base + "third_track.mp3")));
        // An empty URI is refused as well, and neither call may start a service or post a
        // foreground notification.
        assertFalse(cache.download(""));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "other.mp3";
        String path = new File(cache.activeMap.getCacheDir(), "other.mp3").getPath();
        // Creates the target directory first, since the downloader writes straight to TO_PATH.
        new File(path).getParentFile().mkdirs();
        // Starts the downloader directly with its three extras, bypassing the cache service, and
        // names a cache file other than the active one.
        Intent download = new Intent(app, FileDownloader.class);
        download.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", uri);
        download.putExtra("com.lanmerix.pop.rock.extra.TO_PATH", path);
        download.putExtra("com.lanmerix.pop.rock.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        app.startService(download);
        AppHost.until(() -> events.contains("DOWNLOADED"));
        AudioCacheMap other = AudioCacheLoader.read(app, "other_cache.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(uri));
        assertEquals(path, other.getFilePath(uri));
        // The result goes to other_cache.dat only; the active map never learns of the URI.
        assertFalse(cache.hasItem(uri));
    }

    /** Points the remote audio file of the list (row 2) at the local server. */
    private String track(String uri) {
        ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(2).uri = uri;
        // Returns the URI so each test can keep it for later lookups.
        return uri;
    }

    private void choose(int group) {
        // Always targets row 2, the row that track() redirects.
        RoboMenuItem menuItem = new RoboMenuItem(2);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
        AppHost.settle();
    }
}
