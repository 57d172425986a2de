package com.lanmerix.pop.rock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue 6: the track info dialog, reached from the track context menu of Audio519660. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    private ActivityController<Activity> controller;
    private Audio519660 activity;
    private HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        controller = AppHost.launch();
        activity = (Audio519660) controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        item(3).uri = serve(page(200, "<html><body>12,1,40,100,9,128,Band, The Song</body></html>")) + "/live";
        choose(3);
        Dialog dialog = infoDialog();
        assertEquals("[/live/7.html]", paths.toString());
        assertEquals("Live Radio\n\nBand, The Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadablePageShowsTitleAloneAndIsNotFetchedAgain() throws Exception {
        item(3).uri = serve(page(200, "<html><body>Server busy</body></html>")) + "/live";
        choose(3);
        Dialog dialog = infoDialog();
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        close(dialog);
        choose(3);
        dialog = infoDialog();
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(1, paths.size());
    }

    @Test
    public void assetTagsShowInTheirRows() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0);
        Dialog dialog = infoDialog();
        assertEquals("First Track", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A bundled track", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        CountDownLatch reply = new CountDownLatch(1);
        HttpHandler status = page(200, "1,1,1,1,1,64,Song");
        item(3).uri = serve(exchange -> {
            try {
                reply.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            status.handle(exchange);
        }) + "/live";
        choose(3);
        AppHost.until(() -> paths.size() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        reply.countDown();
        AppHost.until(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        AppHost.settle();
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationRestoresAnOpenDialogAndClosingClearsIt() {
        choose(0);
        infoDialog();
        controller.recreate();
        activity = (Audio519660) controller.get();
        AppHost.settle();
        assertTrue(activity.showingTrackInfo);
        // Android brings a managed dialog back by itself; Robolectric's activity does not, so the
        // test asks for it as the system would.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("First Track", text(restored, R.id.title_text));
        assertEquals("A bundled track", text(restored, R.id.description_text));
        close(restored);
        assertFalse(activity.showingTrackInfo);
        controller.recreate();
        assertFalse(((Audio519660) controller.get()).showingTrackInfo);
    }

    @Test
    public void networkTaskReportsEachFailureThenTheEmptyResult() throws Exception {
        String base = serve(exchange -> page(exchange.getRequestURI().getPath().startsWith("/gone") ? 404 : 200,
                exchange.getRequestURI().getPath().startsWith("/up") ? "<p>3,0,5,50,2,64,A, B</p>" : "<p>busy</p>")
                .handle(exchange));
        Object[] up = fetch(base + "/up/");
        assertNull(up[0]);
        StreamMetadata metadata = (StreamMetadata) up[1];
        assertEquals("3 0 5 50 2 64 A, B", metadata.currentListeners + " " + metadata.streamStatus + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
                + metadata.bitrate + " " + metadata.getSongTitle());
        assertEquals("/up/7.html", paths.get(0));
        for (Object[] failure : new Object[][]{{base + "/none", -1}, {base + "/gone", -2}, {"bad://host/x", -3}}) {
            Object[] result = fetch((String) failure[0]);
            assertEquals(failure[0] + " " + failure[1], result[0]);
            assertSame(StreamMetadata.empty(), result[1]);
        }
    }

    private Object[] fetch(String uri) {
        Object[] result = new Object[2];
        new TrackInfoNetworkTask(new TrackInfoNetworkTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                result[1] = metadata;
            }

            @Override
            public void onError(String failedUri, int code) {
                result[0] = failedUri + " " + code;
            }
        }).execute(uri);
        AppHost.until(() -> result[1] != null);
        return result;
    }

    private AudioItem item(int index) {
        return ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(index);
    }

    private void choose(int index) {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
    }

    private Dialog infoDialog() {
        AppHost.until(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of the dialog, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            handler.handle(exchange);
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static HttpHandler page(int code, String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }
}
