/*
 * Robolectric tests of the player screen at a fixed 411×731 dp xhdpi size. They cover the title
 * and empty controls, the five playlist rows, the play and pause markers, the colour filters of
 * the controls, blinking of the elapsed time while paused, and state kept across rotation. The
 * controller field is kept so that rotate can recreate the activity, and activity is reassigned
 * afterwards because views from the old instance are gone. Row and marker lookups go through the
 * RecyclerView's view holders.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The player screen of Audio519660 (toolbar, rows, markers, colours, blink, rotation). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ScreenTest {
    /**
     * Expected background colour of the music controls bar.
     */
    private static final int PRIMARY = 0xFF1A3A8C;
    /**
     * Opaque white, used for the toolbar text and as the source of the icon tints checked below.
     */
    private static final int TOOLBAR_TEXT = 0xFFFFFFFF;
    private ActivityController<?> controller;
    private Audio519660 activity;

    @Before
    public void launch() {
        controller = AppHost.launch();
        activity = (Audio519660) controller.get();
    }

    @Test
    public void screenShowsTitleEmptyControlsRowsAndToolbarColours() {
        ActionBar bar = activity.getActionBar();
        assertEquals("Audio Tracks", bar.getTitle());
        assertEquals("Audio Tracks", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Zero here means the home-as-up flag is not set, so the screen shows no back arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        String[] titles = {"First Track", "Second Track", "Third Track", "Live Radio", "More Tracks"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], text(row(i), R.id.track_row_title));
            // No row has a marker until a track is played.
            assertEquals(View.GONE, row(i).findViewById(R.id.track_row_marker).getVisibility());
        }
        assertEquals("A bundled track", text(row(0), R.id.track_row_description));
        // Row 1 has no description, so its description view is hidden instead of shown empty.
        assertEquals(View.GONE, row(1).findViewById(R.id.track_row_description).getVisibility());

        assertEquals(PRIMARY, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(TOOLBAR_TEXT, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(TOOLBAR_TEXT, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(TOOLBAR_TEXT, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // Inactive mode icons: the toolbar text colour at the toolbar theme's disabled alpha (0.5).
        assertEquals(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void tappingRowSendsPlayAndMarkerFollowsPlaylistState() {
        row(1).performClick();
        // peekNextStartedService leaves the intent in the queue. The play request is checked as an
        // intent, before settle lets its effects show.
        Intent play = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals("com.lanmerix.pop.rock.audio.action.PLAY", play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // The default of -1 makes the assertion fail if the index extra is missing.
        assertEquals(1, play.getIntExtra("com.lanmerix.pop.rock.extra.TRACK_INDEX", -1));
        AppHost.settle();
        assertEquals(android.R.drawable.ic_media_play, marker(1));
        assertEquals(View.GONE, row(0).findViewById(R.id.track_row_marker).getVisibility());
        click(R.id.pause);
        // click settles, so the marker has already switched from the play icon to the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, marker(1));
        // Stop is an options-menu item, not a button, so it is clicked through the shadow
        // activity.
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertEquals(View.GONE, row(1).findViewById(R.id.track_row_marker).getVisibility());
    }

    @Test
    public void rowWithoutTitleShowsItsUri() {
        TrackListAdapter adapter = (TrackListAdapter) activity.recyclerView.getAdapter();
        // Blanking the title and rebinding with notifyDataSetChanged makes the row fall back to
        // showing the track URI.
        adapter.playlist.getItem(2).title = "";
        adapter.notifyDataSetChanged();
        AppHost.settle();
        assertEquals("http://audio.example/songs/third_track.mp3", text(row(2), R.id.track_row_title));
    }

    @Test
    public void screenThatConnectsToPausedServiceBlinksUntilStopped() {
        row(0).performClick();
        AppHost.settle();
        click(R.id.pause);
        // After rotation the new activity finds playback already paused, and its elapsed-time view
        // must blink.
        rotate();
        // The view is looked up after rotate, because the view from the destroyed activity would
        // not change.
        View time = activity.findViewById(R.id.time_current);
        assertEquals("First Track", text(activity, R.id.track_title));
        // Visibility is sampled after one 500 ms step and compared after a second, so a blinking
        // view must have changed between the two samples.
        PlaybackScreenTest.elapse(500);
        int shown = time.getVisibility();
        PlaybackScreenTest.elapse(500);
        assertNotEquals(shown, time.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.settle();
        // Over three more 500 ms steps after stop, the time stays visible at every sample.
        for (int i = 0; i < 3; i++) {
            PlaybackScreenTest.elapse(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void rotationKeepsStatusTextAndTrackInfoWithItsScroll() {
        // Robolectric's media player shadow throws this IOException when that URI is set as the
        // data source, so playing row 2 fails with "unreachable" as its message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example/songs/third_track.mp3"),
                new IOException("unreachable"));
        row(2).performClick();
        AppHost.settle();
        // The failure message in brackets comes from the IOException above.
        String status = "Unable to play Third Track (unreachable)";
        assertEquals(status, text(activity, R.id.track_title));
        StringBuilder description = new StringBuilder();
        // Eighty lines make the description taller than the dialog's scroll view, so a scroll
        // offset of 300 can take effect.
        for (int i = 0; i < 80; i++) {
            description.append("Line ").append(i).append('\n');
        }
        ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(0).description =
                description.toString();
        // Item id 0 in group 6 selects Track info for track 0, the same pairing used by choose in
        // TrackInfoDialogTest.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        AppHost.until(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        AppHost.settle();
        // The scroll is applied to the dialog of the old activity, and it must reappear in the
        // rebuilt dialog after rotation.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);
        rotate();
        assertEquals(status, text(activity, R.id.track_title));
        View restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("First Track", text(restored, R.id.title_text));
        assertEquals(description.toString(), text(restored, R.id.description_text));
        // The restored scroll view is found in the newest dialog and must keep the 300 px offset.
        assertEquals(300, restored.getScrollY());
    }

    private void rotate() {
        // recreate destroys the current activity and creates a new one, so the stale reference is
        // replaced at once.
        controller.recreate();
        activity = (Audio519660) controller.get();
        AppHost.settle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int marker(int position) {
        ImageView marker = row(position).findViewById(R.id.track_row_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // getCreatedFromResId returns the resource id the drawable was inflated from, which is
        // compared with android.R.drawable ids. The visibility check before it fails with a clear
        // message when the marker is hidden.
        return shadowOf(marker.getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * Overloads for an Activity and a View, because both have their own findViewById.
     */
    private static String text(android.app.Activity parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
