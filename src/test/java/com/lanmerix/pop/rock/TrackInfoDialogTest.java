/*
 * Tests of the track info dialog against a local HTTP server started for each test. The server
 * records each request path, answers from the pages map, and can be held back by the reply latch
 * so a request stays pending. The choose helper selects Track info through a RoboMenuItem; open
 * also waits until the info AlertDialog is showing, and text reads a view as null when it is
 * hidden. The tests cover the stream status page, which failures are fetched again, tags read from
 * assets, cancelling the progress dialog, and rotation.
 */
package com.lanmerix.pop.rock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The track info dialog, opened from the track context menu of Audio519660. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    /**
     * Maps a request path to the body served. It is concurrent because the server thread reads it
     * while the test thread writes.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Request paths in arrival order, appended from the server thread.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * A count of zero lets the handler reply at once. Tests that need a pending request swap in a
     * latch of one, and volatile makes the new latch visible to the server thread.
     */
    private volatile CountDownLatch reply = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    private ActivityController<Activity> controller;
    private Audio519660 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            try {
                // The wait is capped at 5 s. After a timeout, await returns and the handler
                // replies anyway.
                reply.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Paths with no page get a body without a status line.
            byte[] body = pages.getOrDefault(path, "<p>Server busy</p>").getBytes(UTF_8);
            // Any path under /gone answers 404, which the client sees as an I/O failure.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = AppHost.launch();
        activity = (Audio519660) controller.get();
    }

    @After
    public void tearDown() {
        // Stops at once with no grace period, so a pending exchange is cut off.
        server.stop(0);
        // Resets the file-descriptor transform set in assetTagsShowInTheirRows.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // The app requests base + "/live" with "/7.html" appended. As asserted below, the fields
        // become 12 listeners, 40 peak, 100 maximum, 9 unique, 128 kbps and the song "Band, The
        // Song", and the 1 gives "Stream is online".
        pages.put("/live/7.html", "<html><body>12,1,40,100,9,128,Band, The Song</body></html>");
        Dialog dialog = open(3, base + "/live");
        assertEquals("Live Radio\n\nBand, The Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadablePageShowsTitleAloneAndIsNotFetchedAgain() {
        // No page is stored, so the server sends its fallback body and the status view stays
        // hidden; text returns null for it.
        Dialog dialog = open(3, base + "/live");
        assertEquals("Live Radio null", text(dialog, R.id.title_text) + " " + text(dialog, R.id.shoutcast_text));
        // A page without a status line (-1) or a malformed URL (-3) is not asked for again; an I/O
        // failure (-2, here a 404) is.
        for (String uri : new String[]{base + "/live", base + "/gone", base + "/gone", "bad://host/live"}) {
            close(dialog);
            dialog = open(3, uri);
            assertEquals("Live Radio", text(dialog, R.id.title_text));
        }
        // /live is fetched only once in the four opens, /gone is fetched on both of its opens, and
        // the bad URI is never requested but is kept in lastBadHtml.
        assertEquals("[/live/7.html, /gone/7.html, /gone/7.html] bad://host/live", paths + " " + activity.lastBadHtml);
    }

    @Test
    public void assetTagsShowInTheirRows() {
        // Every asset file descriptor maps to the data source "asset", so the metadata added under
        // that key is what the retriever returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = open(0, "first_track.wav");
        // The album and shoutcast views are hidden, so text returns null for them. The album
        // heading is GONE as well.
        assertEquals("First Track|The Band|null|1999|null|A bundled track|" + View.GONE, text(dialog, R.id.title_text) + "|"
                + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text) + "|"
                + text(dialog, R.id.year_text) + "|" + text(dialog, R.id.shoutcast_text) + "|"
                + text(dialog, R.id.description_text) + "|" + dialog.findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        // A latch of one holds the server's reply, so the task stays running with its progress
        // dialog up.
        reply = new CountDownLatch(1);
        choose(3, base + "/live");
        // Once the request has arrived, the progress dialog is on screen and the task is running.
        AppHost.until(() -> paths.size() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is kept now, so it can still be checked after the activity's field may change.
        TrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        // Idling the main looper runs the cancel callbacks before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Releasing the server lets the background work finish. The cancelled task must then show
        // nothing new.
        reply.countDown();
        AppHost.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        AppHost.settle();
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationRestoresAnOpenDialogAndClosingClearsIt() {
        open(0, "first_track.wav");
        controller.recreate();
        activity = (Audio519660) controller.get();
        AppHost.settle();
        // Android shows a managed dialog again by itself; Robolectric does not, so the test asks.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("First Track", text(restored, R.id.title_text));
        assertEquals("A bundled track", text(restored, R.id.description_text));
        close(restored);
        // Closing the dialog clears the flag, so the next recreation has no dialog to restore.
        assertFalse(activity.showingTrackInfo);
        controller.recreate();
        assertFalse(((Audio519660) controller.get()).showingTrackInfo);
    }

    @Test
    public void rotationWhileAnAssetIsReadReadsItAgainBeforeTheListIsBack() {
        // choose does not wait, so the activity is recreated while the asset read may still be
        // running.
        choose(0, "first_track.wav");
        controller.recreate();
        activity = (Audio519660) controller.get();
        activity.showDialog(3);
        AppHost.until(() -> activity.showingTrackInfo);
        assertEquals("First Track", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Chooses "Track info" for the track at index, whose URI becomes uri. */
    private void choose(int index, String uri) {
        ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(index).uri = uri;
        // The item id is the track index, and group 6 is the group these tests use for Track info.
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
    }

    private Dialog open(int index, String uri) {
        choose(index, uri);
        // The check for AlertDialog skips the progress dialog that is the latest dialog while the
        // task runs.
        AppHost.until(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dismiss callbacks that clear showingTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of the dialog, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, which appears as "null" when the tests join texts into one
        // string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
