/*
 * Works the playback controls of the real activity with the bound AudioService behind them. Each
 * test starts from launch(), which fills the controller, activity and service fields. Taps and
 * clicks are followed by AppHost.settle, and time passes only through elapse, which advances the
 * main looper's virtual clock. Checks read the service's state and the on-screen labels, buttons
 * and row markers.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback controls of Audio519660 as a user works them, with AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PlaybackScreenTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private AudioService service;

    @Before
    public void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        service = AppHost.service(AudioService.class);
    }

    @Test
    public void tappingRowPlaysTrackAndControlsFollow() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_marker).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.track_row_marker).getVisibility());
        // After 5500 ms, the label shows whole seconds, so it reads "0:05".
        elapse(5500);
        assertEquals("0:05", text(R.id.time_current));
        // Compares whole seconds only, since the seek bar and the service can differ by a fraction
        // of a second.
        assertEquals(service.getCurrentPosition() / 1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseKeepsPositionAndBlinksTimeWhileShownThenPlayResumes() {
        tapRow(0);
        elapse(5000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // With the activity paused and stopped, the time label must stay visible in both samples,
        // so the blink runs only while the screen is shown.
        controller.pause().stop();
        for (int i = 0; i < 2; i++) {
            elapse(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.restart().resume();
        // Two samples 500 ms apart must differ, which shows the label toggling once the activity
        // is back.
        elapse(500);
        int shown = time.getVisibility();
        elapse(500);
        assertNotEquals(shown, time.getVisibility());
        assertEquals(position, service.getCurrentPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Playback must resume from the paused position, within 100 ms of it, and not restart from
        // zero.
        assertTrue(service.getCurrentPosition() >= 5000 && service.getCurrentPosition() - position < 100);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNextMoveCursorWhenStoppedAndWrapAroundWhilePlaying() {
        Playlist list = service.getPlaylist();
        // While stopped, next only moves the cursor and starts nothing.
        click(R.id.next);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isStopped());
        tapRow(0);
        // Prev from index 0 wraps to 4, the last of the five rows, and keeps playing; next from
        // there wraps back to the first track.
        click(R.id.prev);
        assertEquals(4, list.getCurrentIndex());
        assertEquals("More Tracks", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("First Track", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 65000 ms is shown as
        // "1:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        AppHost.settle();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSwitchModeAndServicePlaysShuffledOrder() {
        ImageView button = activity.findViewById(R.id.indicator_shuffle);
        // Keeps the off-state filter so that the tint change, and its later reversal, can be
        // compared.
        ColorFilter off = button.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.lanmerix.pop.rock.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertNotEquals(off, button.getColorFilter());
        Playlist list = service.getPlaylist();
        List<Integer> played = new ArrayList<>();
        click(R.id.play);
        // Five plays and nexts cover all five rows; the indices visited must equal the playlist's
        // shuffleOrder.
        for (int i = 0; i < 5; i++) {
            played.add(list.getCurrentIndex());
            assertTrue(service.isPlaying());
            click(R.id.next);
        }
        assertEquals(list.shuffleOrder, played);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        AppHost.settle();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, button.getColorFilter());
    }

    @Test
    public void repeatModesCycleAndRuleWhatFollowsACompletedTrack() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Running one full duration plus a second ensures the track has completed and that the
        // mode has decided what follows.
        elapse(AppHost.DURATION + 1000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // In single-track mode, the same index restarts, so about one second has played, under
        // 1500 ms.
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1500);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tapRow(4);
        // Repeat-all wraps from the last row to the first track.
        elapse(AppHost.DURATION + 1000);
        assertEquals("First Track", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapRow(3);
        elapse(AppHost.DURATION + 1000);
        assertEquals("More Tracks", service.getCurrentItem().title);
        // With repeat off, row 3 moves on to the last track, and the end of that track stops
        // playback and clears the title.
        elapse(AppHost.DURATION + 1000);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void stopFromOptionsMenuStopsAndClearsControls() {
        tapRow(0);
        elapse(3000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void failingSourceShowsErrorAsTitle() {
        // Makes the player throw for that data source, so the exception message shows up in the
        // title text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example/songs/third_track.mp3"),
                new IOException("unreachable"));
        tapRow(2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Third Track (unreachable)", text(R.id.track_title));
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // on-screen rows can be used here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        AppHost.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void elapse(long millis) {
        // Advances the main looper's virtual clock by the given time and then settles, so
        // callbacks due in that span run before any assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }
}
