/*
 * Tests setting a track as ringtone, notification or alarm sound through the Audio519660 context
 * menu, which starts SetRingtoneService. The menu group picks the type, with groups 1, 2 and 3
 * ending as RingtoneManager types 1, 2 and 4, and the item index picks the track. Results come
 * back as local RINGTONE_SET or ERROR broadcasts, which are recorded without their prefix, and as
 * MediaStore rows for the default sound. setUp mounts external storage, places the public folders
 * there and grants storage before the activity is launched, so the other tests can take away one
 * condition at a time: write settings, storage permission, phone type or mounted storage.
 */
package com.lanmerix.pop.rock;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A track as ringtone, notification or alarm sound, from Audio519660 through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneSoundTest {
    private static final String PREFIX = "com.lanmerix.pop.rock.SetRingtoneService.";
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private Application app;
    private Audio519660 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device the public folders lie in external storage, where MediaStore puts its files.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = (Audio519660) AppHost.launch().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the action's suffix, such as "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] audio = app.getAssets().open("first_track.wav").readAllBytes();
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            // count is the group and the expected broadcast count for each pass; the type checked
            // is 1 << i, that is 1, 2 and 4.
            int count = i + 1;
            choose(count, 0);
            AppHost.until(() -> broadcasts.size() == count);
            assertEquals("RINGTONE_SET", broadcasts.get(i));
            String[] row = defaultSound(1 << i);
            File file = new File(row[0]);
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            assertTrue(file.getName().startsWith("first_track"));
            // The sound is a byte-for-byte copy of the asset, placed in the type's own public
            // folder.
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            // Each copy is a separate file, so only its own type's flag is set, e.g. "010" for the
            // notification.
            assertEquals(new String[]{"100", "010", "001"}[i], row[1]);
        }
    }

    @Test
    public void withoutWriteSettingsTheGrantIsRequestedFirst() {
        // With write settings refused, choosing an alarm shows a dialog, and OK opens the system
        // settings screen with request code 50.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Once the grant is allowed, the result for request 50 resumes the pending alarm request.
        activity.onActivityResult(50, 0, null);
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneStart().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));

        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        // Cancelling the dialog drops the pending request, so the later grant and result start
        // nothing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        assertNull(ringtoneStart());
    }

    @Test
    public void withoutStorageTheRationaleIsShownThenTheGrantGoesOn() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Storage is denied and a rationale is due, so a dialog comes before the permission
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, 1);
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE + " 2", request.requestedPermissions[0] + " " + request.requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, which lets the pending notification request go on.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0});
        Intent start = ringtoneStart();
        // Type 2 is the notification and track index 1 is second_track.wav.
        assertEquals("2 second_track.wav", start.getIntExtra(PREFIX + "RINGTONE_TYPE", 0) + " "
                + ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Track index 3 is a live stream, which is refused for any type.
        choose(3, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // A device with no phone refuses the ringtone type.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());
    }

    @Test
    public void webTrackIsDownloadedFirstAndAFailureIsAnError() throws Exception {
        List<String> accepts = new CopyOnWriteArrayList<>();
        // Both bodies are 9 bytes long, which matches the fixed length: "ID3 audio" served as
        // audio/mpeg, and "<p>No</p>" as HTML for paths ending in page.mp3.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            boolean page = exchange.getRequestURI().getPath().endsWith("page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write((page ? "<p>No</p>" : "ID3 audio").getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/";
        // The shown playlist's item 2 is pointed at the local server so the service downloads it
        // from there.
        AudioItem item = ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(2);
        item.uri = base + "third_track.mp3";
        choose(3, 2);
        AppHost.until(() -> broadcasts.size() == 1);
        File file = new File(defaultSound(RingtoneManager.TYPE_ALARM)[0]);
        assertEquals("[RINGTONE_SET] [audio/*] third_track", broadcasts + " " + accepts + " "
                + file.getName().substring(0, 11));
        assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath()), UTF_8));
        item.uri = base + "page.mp3";
        choose(3, 2);
        AppHost.until(() -> broadcasts.size() == 2);
        // An HTML reply ends in ERROR, and the default alarm still points to the file from the
        // first download.
        assertEquals("[RINGTONE_SET, ERROR] " + file, broadcasts + " " + defaultSound(RingtoneManager.TYPE_ALARM)[0]);
    }

    /**
     * The item id is the track index and the group id the sound type; idling the main looper runs
     * the work the handler posted.
     */
    private void choose(int group, int index) {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound's MediaStore row: its file, then its IS_RINGTONE, IS_NOTIFICATION, IS_ALARM flags. */
    private String[] defaultSound(int type) {
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE,
                        MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The three flags joined into one string, e.g. "001" for an alarm.
            return new String[]{row.getString(0), row.getString(1) + row.getString(2) + row.getString(3)};
        }
    }

    /**
     * Sets the write-settings app-op for this app's uid and package.
     */
    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Clicks OK on the permission dialog, which must be showing. */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that started SetRingtoneService, or null when nothing started it. */
    private Intent ringtoneStart() {
        // Each call takes started services off the queue until SetRingtoneService turns up, so
        // later calls see only services started after this one.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().endsWith(".SetRingtoneService"));
        return intent;
    }
}
