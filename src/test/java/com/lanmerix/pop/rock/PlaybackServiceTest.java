/*
 * Robolectric tests that start AudioService through intents and check what it plays and reports.
 * The app is launched with an AutoPlayTrack extra, a PLAY intent carrying a playlist id and a load
 * PendingIntent is sent after the activity is gone, and PLAY intents with only a TRACK_INDEX are
 * started directly. startWithResourceList and play share one order of calls: AppHost.install
 * before the service is fetched, and AppHost.settle after each start so the queued work runs
 * before anything is asserted. MediaPlayer behaviour is steered through ShadowMediaPlayer
 * listeners and media info, and local broadcasts are captured by a registered receiver.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioService started by intents, as the activity, the cache service and the playlist manager start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Prefix for every extra key, so X + "TRACK_INDEX" is the full key the service reads.
     */
    private static final String X = "com.lanmerix.pop.rock.extra.";
    private static final String PLAYLIST_ID = "Audio519660/playlist_959066_729038_519660";
    /**
     * The URI at index 2 of the resource track list, which the cache test plays with play(2).
     */
    private static final String THIRD = "http://audio.example/songs/third_track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void autoPlayExtraPlaysThatTrackOnceConnectedAndNotAgainAfterRotation() {
        // The package's own launch intent, so the launcher activity starts as it would from the
        // home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The index is zero-based: track 1 is "Second Track", as the assertions check.
        ActivityController<Activity> controller = AppHost.launch(launch.putExtra("AutoPlayTrack", 1));
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Second Track", service.getCurrentItem().title);
        assertEquals("Second Track", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        // Stopped with the service's own stop action; after recreate the activity still holds the
        // AutoPlayTrack extra, so a stopped service proves that the extra is not acted on a second
        // time.
        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        AppHost.settle();
        controller.recreate();
        AppHost.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughTheManagerAndPlaysWithoutTheActivity() throws Exception {
        ActivityController<Activity> controller = AppHost.launch();
        // The activity is closed so the PLAY below has to be handled without it.
        controller.pause().stop().destroy();
        AppHost.settle();
        AppHost.install();
        // The two PendingIntents use request codes 1 and 2, so they stay separate entries; the
        // nested one is the manager's load intent for the saved playlist file.
        Intent play = new Intent("com.lanmerix.pop.rock.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", PLAYLIST_ID)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio519660_PlaylistManager.createLoadIntent(app, "Audio519660_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        // Sent through a PendingIntent rather than startService, the way a holder outside the
        // activity delivers it.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        AppHost.settle();
        AudioService service = AppHost.service(AudioService.class);
        // The matching id shows that the playlist came from the manager's load rather than from
        // the resource list.
        assertEquals(PLAYLIST_ID, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Second Track", service.getCurrentItem().title);
    }

    @Test
    public void webTrackPlaysFromItsDownloadedCopyOnlyWhenTheFileIsThere() throws Exception {
        AudioService service = startWithResourceList();
        // The map records a download path and the flag for THIRD, but the file does not exist yet.
        AudioCacheMap map = new AudioCacheMap(null);
        File file = new File(map.getDownloadPath(THIRD));
        map.setDownloadPath(THIRD, file.getPath());
        map.setFlag(THIRD, true);
        // Registered under the cache file name so the service looks THIRD up in this map.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is appended, so players.get(0) belongs to the first play and
        // players.get(1) to the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The flag is set but the file is missing, so the service streams the web URL.
        play(2);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource(THIRD), players.get(0).getDataSource());

        // Once the file exists, the same track plays from the local path and is not streaming.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        play(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(1).getDataSource());
    }

    @Test
    public void playerErrorStopsWithErrorBroadcast() {
        AudioService service = startWithResourceList();
        // Every data source gets this media info: prepared without delay, then an error with what
        // 1 and extra -1004 at 2000 ms.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 0);
        failing.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lanmerix.pop.rock.broadcast.ERROR");
        filter.addAction("com.lanmerix.pop.rock.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        play(0);
        assertTrue(service.isPlaying());
        // 3000 ms passes the 2000 ms error offset.
        PlaybackScreenTest.elapse(3000);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().state);
        // The error broadcast comes last and the Stopped state change just before it, so the stop
        // is announced first.
        Intent error = received.get(received.size() - 1);
        assertEquals("Unable to play First Track (error 1, -1004)", error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals("Stopped", received.get(received.size() - 2).getStringExtra(X + "STATE"));
    }

    /**
     * Builds the resource playlist under PLAYLIST_ID and hands it to the service without playing;
     * index 0 is "First Track" and index 2 is THIRD.
     */
    private AudioService startWithResourceList() {
        AppHost.install();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = PLAYLIST_ID;
        builder.setTracks(app.getResources().getStringArray(R.array.Audio519660_track_files),
                app.getResources().getStringArray(R.array.Audio519660_track_titles),
                app.getResources().getStringArray(R.array.Audio519660_track_descriptions),
                app.getResources().getStringArray(R.array.Audio519660_track_types));
        AudioService service = AppHost.service(AudioService.class);
        service.setPlaylist(builder.build());
        return service;
    }

    /**
     * Carries only TRACK_INDEX, so the index refers to the service's current playlist.
     */
    private void play(int index) {
        app.startService(new Intent("com.lanmerix.pop.rock.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", index));
        AppHost.settle();
    }
}
