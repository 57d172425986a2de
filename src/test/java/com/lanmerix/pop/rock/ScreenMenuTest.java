/*
 * Robolectric tests of the per-track context menu and of the Share and go-to-current-track items
 * in the options menu. Each test launches the activity fresh, acts on rows of the RecyclerView
 * through the row and longPress helpers, and reads the ACTION_SEND intent through sharedText.
 * AppHost.settle is called after each click that changes state, before the result is read.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track context menu and the share and go-to items of the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {
    /**
     * URI of the third track, which appears at the end of the share text for that track, while the
     * first track's share text has only its title.
     */
    private static final String WEB_URI = "http://audio.example/songs/third_track.mp3";
    private Audio519660 activity;

    @Before
    public void launch() {
        activity = (Audio519660) AppHost.launch().get();
    }

    @Test
    public void longPressOpensTrackMenuAndShareSendsThatTrack() {
        AlertDialog menu = longPress(0);
        assertEquals("First Track", shadowOf(menu).getTitle());
        ListAdapter entries = menu.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.append(entries.getItem(i)).append('|');
        }
        assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share|",
                titles.toString());
        // Item 4 is Share, the fifth entry in the order checked just above.
        shadowOf(menu).clickOnItem(4);
        AppHost.settle();
        assertEquals("Listening to First Track", sharedText());

        // A second long press on row 2 opens a new dialog, and its Share item is clicked directly.
        shadowOf(longPress(2)).clickOnItem(4);
        AppHost.settle();
        assertEquals("Listening to Third Track " + WEB_URI, sharedText());
    }

    @Test
    public void optionsShareNamesTheScreenThenTheCursorThenThePlayingTrack() {
        // Before any track is chosen, the share text falls back to the screen title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Tracks", sharedText());
        // Next moves the cursor to the first track, so Share now names that track.
        activity.findViewById(R.id.next).performClick();
        AppHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to First Track", sharedText());
        // Tapping row 2 plays the third track, which is then the one shared.
        row(2).performClick();
        AppHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Third Track " + WEB_URI, sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns only a view holder that is laid out, so this
        // helper suits rows on screen in the test's window.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private AlertDialog longPress(int position) {
        row(position).performLongClick();
        AppHost.settle();
        // The context menu is shown as an AlertDialog, so the latest dialog is cast to that type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so every call reads the next share and never
        // the same one twice.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
