/*
 * Exercises AudioCacheService as the running activity uses it. Cache files are seeded with
 * AudioCacheSaver before launch, the activity is started through AppHost, and the bound service
 * instance is then fetched. Context-menu choices are simulated, and their effects are checked
 * through the service's map, the files on disk and local broadcasts. launch() fills the
 * controller, activity and cache fields that restart, uri and choose read, so every test calls it
 * before those helpers.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The cache service as Audio519660 binds it, and the cache rows of the context menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> controller;
    private Audio519660 activity;
    private AudioCacheService cache;

    @Test
    public void bindingLoadsTheCacheAndMergesTheActivityFileOnceThenDeletesIt() throws Exception {
        // Seeds both files before launch, each with one pinned entry, so binding has something to
        // load and something to merge.
        save("audio_cache.dat", "http://a.example/one.mp3");
        save("Audio519660_cache.dat", "http://a.example/two.mp3");
        launch();
        // Deleting the activity's own file is the last visible step of the merge, so waiting for
        // it ensures both URIs are in the map before the asserts run.
        AppHost.until(() -> !app.getFileStreamPath("Audio519660_cache.dat").exists());
        // assertSame, not equals: the service's active map must be the very instance the static
        // lookup holds for that file name.
        assertSame(cache.activeMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(cache.isCached("http://a.example/one.mp3"));
        assertTrue(cache.isCached("http://a.example/two.mp3"));

        // A fresh activity file written after the first merge must survive a restart unmerged,
        // which shows the merge runs only once.
        save("Audio519660_cache.dat", "http://a.example/three.mp3");
        restart();
        assertFalse(cache.hasItem("http://a.example/three.mp3"));
        assertTrue(app.getFileStreamPath("Audio519660_cache.dat").exists());
    }

    @Test
    public void deleteRemovesTheFileUnpinsTheItemAndBroadcasts() throws Exception {
        launch();
        String uri = uri(2);
        // Puts three real bytes at the path the map picks for row 2 and records that path as
        // pinned, so the delete has a file to remove.
        File file = new File(cache.activeMap.getDownloadPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.activeMap.setDownloadPath(uri, file.getPath());
        cache.activeMap.setFlag(uri, true);
        // A one-element array lets the anonymous receiver hand back the TO_PATH extra, since a
        // captured local cannot be reassigned.
        String[] deleted = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted[0] = intent.getStringExtra("com.lanmerix.pop.rock.extra.TO_PATH");
            }
        }, filter("DELETED"));
        choose(19, 2);
        AppHost.until(() -> deleted[0] != null);
        assertEquals(file.getPath(), deleted[0]);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void playPauseResetAndStopActOnThePlayingRow() {
        launch();
        AudioService player = AppHost.service(AudioService.class);
        // Marks row 2 as cancelled with progress 40 so that the later choice on row 2 can be seen
        // resetting progress to 0.
        cache.activeMap.setStatus(uri(2), CacheItem.CacheState.CANCELLED);
        cache.activeMap.setProgress(uri(2), 40);
        choose(14, 0);
        AppHost.until(player::isPlaying);
        // Advances the main looper by five seconds of virtual time so the playback position
        // reaches at least 5000 ms before the pause check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(16, 1);
        assertTrue(player.isPlaying());
        choose(16, 0);
        assertTrue(player.isPaused());
        assertTrue(player.getCurrentPosition() >= 5000);
        choose(18, 0);
        assertEquals(0, player.getCurrentPosition());
        choose(18, 2);
        assertEquals(0, cache.getItem(uri(2)).progress);
        choose(17, 1);
        assertTrue(player.isPaused());
        choose(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void syncUnpinsAGoneFileAndThePlayingRowFollowsTheService() {
        launch();
        // Points row 2 at a file that does not exist while it is pinned; after the restart, the
        // sync must unpin it.
        cache.activeMap.setDownloadPath(uri(2), "gone.mp3");
        cache.activeMap.setFlag(uri(2), true);
        choose(14, 3);
        AudioService player = AppHost.service(AudioService.class);
        AppHost.until(player::isPlaying);
        restart();
        // After the restart, row 3's state must match the service again, first STREAMING while it
        // plays and then PAUSED once it is paused.
        AppHost.until(() -> cache.getItem(uri(3)).state == CacheItem.CacheState.STREAMING);
        assertFalse(cache.getItem(uri(2)).pinned);
        choose(16, 3);
        restart();
        AppHost.until(() -> cache.getItem(uri(3)).state == CacheItem.CacheState.PAUSED);
    }

    @Test
    public void aLoadedFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        save("other_cache.dat", "http://a.example/one.mp3");
        launch();
        // A counter array for the same reason as the one above: the receiver increments it from
        // inside the anonymous class.
        int[] loaded = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0]++;
            }
        }, filter("AudioCacheLoader.broadcast.LOADED"));
        // Sends the same LOAD_CACHE request for the non-current file twice; two LOADED broadcasts
        // show that the second request is not skipped.
        for (int i = 0; i < 2; i++) {
            app.startService(new Intent("com.lanmerix.pop.rock.AudioCache.action.LOAD_CACHE", null, app,
                    AudioCacheService.class).putExtra("com.lanmerix.pop.rock.extra.FILENAME", "other_cache.dat"));
            AppHost.settle();
        }
        assertEquals(2, loaded[0]);
    }

    /**
     * A name without a dot gets the AudioCache.broadcast prefix, so "DELETED" becomes
     * com.lanmerix.pop.rock.AudioCache.broadcast.DELETED, while
     * "FileDownloader.broadcast.PROGRESS" only gains com.lanmerix.pop.rock.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.lanmerix.pop.rock." + (action.contains(".") ? action : "AudioCache.broadcast." + action));
        }
        // Intents with no categories still match this filter; an intent that carries a category
        // other than DEFAULT does not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void launch() {
        controller = AppHost.launch();
        activity = (Audio519660) controller.get();
        // The service is fetched only after the adapter exists, and uri() and choose() both depend
        // on that adapter.
        AppHost.until(() -> activity.recyclerView.getAdapter() != null);
        cache = AppHost.service(AudioCacheService.class);
    }

    /** The user leaves the app and comes back to it. */
    private void restart() {
        controller.stop();
        controller.restart();
        AppHost.settle();
    }

    private String uri(int row) {
        // Reads the track URI at the given row from the adapter's playlist, so tests follow
        // whatever the list holds.
        return ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItemUri(row);
    }

    private void save(String file, String uri) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloadPath(uri, uri.substring(uri.lastIndexOf('/') + 1));
        map.setFlag(uri, true);
        AudioCacheSaver.write(app, file, map);
    }

    private void choose(int group, int row) {
        // The menu item's id carries the row and its group id carries the entry; the call runs on
        // the activity and then settles.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
        AppHost.settle();
    }
}
