package com.lanmerix.pop.rock;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (a
 * bundled asset, or a web file that is downloaded first) into the matching public folder,
 * registers the copy in MediaStore as that kind of sound and sets it as the default. Broadcasts
 * RINGTONE_SET when done, ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.lanmerix.pop.rock.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.lanmerix.pop.rock.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final String RINGTONE_TYPE = "com.lanmerix.pop.rock.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.lanmerix.pop.rock.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.lanmerix.pop.rock.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the default is actually set, so every failure path broadcasts ERROR.
        String action = ERROR;
        File download = null;
        try {
            InputStream in;
            // An asset path is the item's uri alone when folder is null or empty, otherwise
            // "folder/uri".
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                // One fixed cache file serves every download. IntentService handles intents one at
                // a time, so two downloads never share it at once.
                download = new File(getCacheDir(), "ringtone.download");
                // The listener asks for 8192-byte buffers and ignores the total size and the
                // progress.
                Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"),
                        new Downloader.Listener() {

                            @Override
                            public int computeBufferSize() {
                                return 8192;
                            }

                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }

                            @Override
                            public boolean onProgress(long bytes) {
                                return false;
                            }
                        });
                in = new FileInputStream(download);
            }
            Uri uri;
            try {
                // The file is named after the URI's last path segment, or "sound" when the URI has
                // none.
                String name = Uri.parse(item.uri).getLastPathSegment();
                uri = save(in, name != null ? name : "sound", item.title, type);
            } finally {
                // The input is closed even when save throws.
                in.close();
            }
            // Null when MediaStore refused the entry, which leaves ERROR as the broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // Reported by the ERROR broadcast.
        } finally {
            // The downloaded copy is removed on success and on failure alike.
            if (download != null) {
                download.delete();
            }
        }
        Intent result = new Intent(action);
        // Every category of the intent must be in a receiver's filter, so receivers have to list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the audio as a file of the public folder of the sound type and registers it in
     * MediaStore as that kind of sound. From Android 10 on, MediaStore makes the file and the audio
     * is written through it; before, the file is written first and then registered by its path.
     *
     * @return the file's MediaStore URI, or null when MediaStore did not take it
     */
    private Uri save(InputStream in, String name, String title, int type) throws IOException {
        String directory;
        // Any type other than ringtone or notification, unknown values included, goes to the
        // alarms folder.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // The MIME type comes from the name's extension, so "song.ogg" gives "audio/ogg". It is
        // "audio/mpeg" when the extension is unknown.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Nothing has been written yet, so returning here leaves no file behind.
            if (uri == null) {
                return null;
            }
            out = resolver.openOutputStream(uri);
        } else {
            // If the folder can't be made, the FileOutputStream below throws and ERROR is
            // broadcast. An existing file of the same name is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        // Only the pre-Q path reaches this with uri null. The entry is registered after the file
        // is complete and closed, and DATA points at that file.
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }
}
