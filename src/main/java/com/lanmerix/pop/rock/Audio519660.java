/*
 * Shows an audio playlist in a RecyclerView under a row of music controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks which tracks are downloaded,
 * queued or playing. The playlist is either built at once from resource arrays in onCreate or,
 * when expandable, loaded and expanded by Audio519660_PlaylistManager, which hands the result over
 * through a static slot and answers with local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the services and registers the receivers, and onStop releases them. The two
 * service connections, the playlist receiver and CacheSyncTask all work on the shared playlist
 * field, and auto-play waits until both the service and a playlist exist. Shuffle and repeat modes
 * persist in a named preferences file, ringtone-style requests pass through a write-settings step
 * and then a storage permission step, and track info is fetched behind managed dialog 3 and shown
 * in managed dialog 2.
 */
package com.lanmerix.pop.rock;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio519660 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Index of this activity in the activity_000_classes array.
     */
    int activityIndex = -1;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Remembers which permission type is being requested.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType while a permission request is open. Both
     * are set before any dialog or system request is made and reset to -1 once the request is
     * granted, refused or cancelled, so onActivityResult and onRequestPermissionsResult can finish
     * the work for the right track. The type values are 1 for ringtone, 2 for notification and 3
     * for alarm, matching the context menu group ids.
     */
    private int pendingTrackIndex = -1;

    /**
     * All three receivers are registered on this local manager in onStart, so they receive only
     * broadcasts sent inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The text currently displayed in the track title view.
     */
    private String statusText;

    /**
     * The type of player for this activity.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toast for short status messages.
     */
    private Toast toast = null;
    /**
     * The toolbar swatch color, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The color to use for indicating active modes (shuffle, repeat).
     */
    private int activeColor = -536870913;
    /**
     * The color to use for inactive mode icons.
     */
    private int inactiveColor = -536870913;
    /**
     * The RecyclerView that shows the audio track list.
     */
    protected RecyclerView recyclerView;
    /**
     * The LayoutManager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * The current list of tracks.
     */
    private Playlist playlist;
    /**
     * True if the AudioCacheService has been bound.
     */
    private boolean cacheBound;
    /**
     * The AudioCacheService (when bound).
     */
    private AudioCacheService cacheService;
    private AudioCacheListener cacheBinding;
    /**
     * AudioServiceReceiver
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * PlaylistManagerReceiver
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * SetRingtoneReceiver
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Task that syncs the cache state with the playlist.
     */
    private Audio519660.CacheSyncTask syncTask;
    /**
     * True once the AudioService has connected to this activity.
     */
    private boolean serviceBound = false;
    /**
     * True once a bind to the AudioService has been requested.
     */
    private boolean serviceStartRequested = false;
    /**
     * The AudioService (when bound).
     */
    private AudioService audioService;
    /**
     * True if the ringtone option should be included in the context menu.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * True if the notification sound option should be included in the context menu.
     */
    private boolean notificationMenuEnabled = true;
    /**
     * True if the alarm sound option should be included in the context menu.
     */
    private boolean alarmMenuEnabled = true;
    /**
     * True if we should add a share option to the context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True if we should add the share action in the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Keeps track of whether the current time view is currently visible while blinking.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The seek bar.
     */
    private SeekBar seekBar;
    /**
     * TextView that shows the current play time ("current time").
     */
    private TextView currentTimeView;
    /**
     * TextView that shows total play time ("end time").
     */
    private TextView totalTimeView;
    /**
     * TextView that shows the current track.
     */
    private TextView trackTitleView;
    /**
     * The play button.
     */
    private ImageButton playButton;
    /**
     * The pause button.
     */
    private ImageButton pauseButton;
    /**
     * Handler for posting work to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last known rotation of the device.
     */
    private int lastRotation = -1;
    /**
     * The task that fetches the track information.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The AudioItem for which we are currently getting track information.
     */
    AudioItem trackInfoItem;
    /**
     * The title portion of the track info (for restoring on rotate).
     */
    String trackInfoTitle;
    /**
     * The album portion of the track info (for restoring on rotate).
     */
    String trackInfoAlbum;
    /**
     * The artist portion of the track info (for restoring on rotate).
     */
    String trackInfoArtist;
    /**
     * The year portion of the track info (for restoring on rotate).
     */
    String trackInfoYear;
    /**
     * The Shoutcast portion of the track info (for restoring on rotate).
     */
    String trackInfoShoutcast;
    /**
     * The description portion of the track info (for restoring on rotate).
     */
    String trackInfoDescription;
    /**
     * True if the track info dialog is being shown.
     */
    boolean showingTrackInfo;
    /**
     * The track info view.
     */
    private View trackInfoView;
    /**
     * Current y-scroll value for the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * The last 'bad' track info, where we couldn't get a valid response from the server.
     */
    volatile String lastBadHtml;
    /**
     * True if this activity is using a playlist that can be expanded.
     */
    private boolean playlistExpandable;
    /**
     * True if the first track should be played as soon as the playlist and the service are ready.
     */
    private boolean startPlaybackPending;
    /**
     * True while the instance is being retained across a configuration change.
     */
    private boolean retainingInstance;
    /**
     * The track to play initially, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * True if the refresh action should start progress as soon as possible.
     */
    private boolean startProgressWhenReady;
    /**
     * True if we should show the refresh item in the options menu.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the steps
            // below still test audioService for null before calling it.
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times, title and play/pause buttons in line with the newly
            // connected service.
            updatePlaybackControls();
            // Restarts the blinking current time when the service is paused on this playlist,
            // because onStop stopped the blink.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // With no playlist yet, the hand-over and auto-play are left to
            // PlaylistManagerReceiver and refreshPlaylistAdapter, which repeat these steps once
            // the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty copy of the same playlist wins: the
                // activity adopts the service's instance, so both share one object and the list
                // shows the service's current index and state. A service busy with some other
                // playlist is left alone. Only when the service has no list, or an empty one, is
                // this activity's playlist given to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setKeepPosition(false);
                        // The adapter is still null if refreshPlaylistAdapter has not run yet.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setKeepPosition(false);
                }
                // Auto-play runs only once the service and the playlist both exist, and only when
                // mayStartPlayback allows it. Clearing autoPlayTrack and startPlaybackPending
                // afterwards keeps refreshPlaylistAdapter from starting the same track a second time.
                if (autoPlayTrack >= 0) {
                    if (mayStartPlayback()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (mayStartPlayback()) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // The icons are read from the stored preferences, so they are right even before a
            // playlist exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last value until onDestroy clears it,
            // and the next onStart binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder shape as the audio connection; cacheBound is set here as well as from
            // the bind call in onStart.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
            cacheBound = true;
            // Moves the service onto the shared "audio_cache.dat" file. If the service has an
            // active map on another file, a save of that file is requested and its map
            // unregistered before the switch. If the service has no current file name, the file is
            // set with true, and if it has no active map at all, the file is set with false.
            // Nothing changes when the service is already on this file.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.activeMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            cacheService.requestSave(cacheService.currentFilename);
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // Merge the activity's own cache file into the shared one.
            String activityCacheFilename = "Audio519660_cache.dat";
            // The merge is skipped when the service has recorded this file as not found, or when
            // it is already the active file, so the shared file is never merged into itself.
            // AudioCacheLoader is started from the cache service's own context.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.wasNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.lanmerix.pop.rock.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.lanmerix.pop.rock.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync also needs a playlist; if the list is still loading, refreshPlaylistAdapter
            // starts the sync once the list arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart start and bind the cache service again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blinks the current time view while the player is paused.
     */
    private PeriodicBlinker titleBlinker = new PeriodicBlinker(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so the blinker does
            // nothing before that lookup.
            if (currentTimeView != null) {
                // Each run applies the current flag and then flips it, so successive runs
                // alternate between visible and invisible; stopTitleBlink forces the view back to
                // visible.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Runnable that is used to periodically update the seekbar position.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // onStop sets seekBar to null, which ends the update chain once the screen is no
            // longer shown.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition reports -1 when no position is known; the text then reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The updater reschedules itself once a second only while the service is playing,
                // so a pause ends the chain; updatePlaybackControls posts it again when playback
                // resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the now-playing line for one item from its title plus the optional artist, album and
     * year, which go in parentheses joined by ", ". For example, title "Song", artist "A" and year
     * "1999" with no album give "Song (A, 1999)"; album "B" alone gives "Song (B)"; no details
     * give plain "Song". An item with a web URI gets a space and the URI appended, an item without
     * a title falls back to its URI, and the whole text is passed through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a web URI always follows after one
                // space.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI stands alone; with neither a title nor a URI, the format
                // receives an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item also ends here, giving the format with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the external-storage permission step of setting a ringtone, notification or alarm
     * sound; where needed, the write-settings step has already passed through
     * requestWriteSettingsPermission and onActivityResult. When storage access is granted the
     * sound is set at once. Otherwise the permission is requested, with a rationale dialog first
     * if the system asks for one, and onRequestPermissionsResult finishes the work.
     */
    private void setSoundWithPermission(int permissionType, int trackIndex) {
        // These are stored first so that both the rationale dialog's listener and
        // onRequestPermissionsResult can see which track and type were asked for.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user's OK in a dialog; the
            // request code is pendingPermissionType, which onRequestPermissionsResult maps back to
            // a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio519660.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                } else {
                                    // Any button other than OK drops the pending request.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The permission type doubles as the request code, so types 1, 2 and 3 arrive in
            // onRequestPermissionsResult as its cases 1, 2 and 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }
        // Permission types map to the ringtone types that startSetRingtone and getRingtoneTypeName
        // accept: 1 stays 1 (ringtone), 2 stays 2 (notification), and 3 (alarm) becomes 4. Any
        // other type does nothing.
        switch (permissionType) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request was handled at once, so nothing stays pending.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist manager may reuse its saved playlist file when it is no older than maxAgeMillis. A
     * value of 0 is used when returning to track info so the list is reloaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager runs as a service targeted by class. Its answer comes back as a loaded or
        // not-loaded local broadcast that PlaylistManagerReceiver handles, and a not-loaded answer
        // triggers expandPlaylist. The file name must match the one savePlaylist and
        // expandPlaylist use.
        Intent intent = new Intent("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.LOAD", null, this,
                Audio519660_PlaylistManager.class);
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", "Audio519660_playlist.json");
        // For example, DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, accepts a file saved
        // within the last day.
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info texts from the item and, for a live stream, from its stream metadata.
     * Artist, album and year are always cleared here, so updateTrackInfoViews hides those sections
     * for info set through this path.
     */
    private void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // A metadata object that is the very StreamMetadata.empty() instance counts as no
        // metadata, the same as null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title in the metadata, the dialog title becomes the item title, two line
            // separators and then the song title; otherwise it is the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // The stream block has five lines joined by the platform line separator: online or
            // offline (any non-zero streamStatus counts as online), current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // This may be null; updateTrackInfoViews then hides the description section.
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes, or directly from onPrepareDialog when no fetch is needed or
     * the asset can't be opened. The task fields are cleared at once. The dialog swap is posted to
     * the handler, which was created on the main thread along with the activity, so the views
     * change on that thread even when the caller is a task callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so it is built
                    // fresh the next time it is shown.
                    removeDialog(3);
                    setTrackInfoFields(item, metadata);
                    // Each new info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // This must be set before showDialog: onPrepareDialog fills the views through
                    // updateTrackInfoViews, which does nothing while this flag is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the texts of the track info dialog.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Puts the track info texts into the info dialog's views while it is shown. Every section is
     * hidden when its text is empty, so the dialog shows only the fields that exist.
     */
    void updateTrackInfoViews() {
        // trackInfoView exists only after onCreateDialog has built dialog 2, and the flag turns
        // false once the user closes that dialog.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = this.trackInfoTitle;
                // An empty or missing title shows the track_has_no_title text instead of a blank
                // line.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            // Each optional section is a heading, a divider line and a text, shown or hidden
            // together; the same pattern repeats for album, year, stream status and description.
            View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headerView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headerView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headerView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, which runs later on
                    // the main thread after the dialog has had a chance to lay out its text.
                    // trackInfoScrollY comes from onSaveInstanceState after a rotation, or is 0
                    // for new info.
                    final ScrollView scroller = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {

                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * New content in the info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL resets the icon and uses the inactive color, SHUFFLE
     * keeps the icon and uses the active color, and any other mode falls back to the inactive
     * look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the icon, stores the mode under PLAYLIST_MODE and shows the message if one is given. Turning
     * shuffle on builds a fresh shuffle order; turning it off only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // Reuse the activity's shuffle order so both playlists play in the same order.
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // The order is copied into a new list, so later reshuffling of either playlist
                    // leaves the other's order alone. A copy needs matching sizes or an empty
                    // service list: ten activity entries against ten service items are copied,
                    // while ten against twelve make the service shuffle on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The mode is written to the same named file that getShuffleMode reads; commit writes it
        // before returning.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state. OFF uses the plain repeat icon in the inactive color; ONE_TRACK uses
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the active color. Any other mode
     * falls back to the inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same flow as setShuffleMode, but the service receives the mode through
     * setRepeatMode and no order has to be built; the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so callers tell them apart by which ==
     * BUTTON_POSITIVE; back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while the service is playing this activity's playlist, and play is shown
     * otherwise; for example, while the service plays another playlist, the play button stays
     * visible here. Both buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a CacheSyncTask once the cache service is bound and a playlist is there; a sync that
     * is still running is cancelled first. onStop cancels the one running then.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (syncTask != null) {
                // cancel(true) also interrupts the background thread. doInBackground checks
                // isCancelled before each track, and a cancelled AsyncTask does not run
                // onPostExecute.
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // This is set before execute because doInBackground reads all of its state through
            // this field.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * A null or empty name gives false without touching the disk; otherwise the service turns the
     * name into a path and the file's existence is checked. This runs on the sync task's
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Returns true for any non-null URI except the last one remembered in lastBadHtml, which
     * survives rotation through the saved state; onPrepareDialog uses it to skip a network fetch
     * for that stream.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs the write-settings step of setting a sound, which is needed from Build.VERSION_CODES.M
     * on when canWriteSettings is false. After the user's OK, the system settings page for this
     * package opens with request code 50, and onActivityResult resumes with the stored pending
     * values. Any other answer drops them.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lanmerix.pop.rock"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service has no list, newPlaylist is given to it directly. If the service's list
     * differs from the activity's list and is not the same playlist as newPlaylist, the method
     * returns and the service keeps playing its own list. Otherwise the service's current track is
     * located in newPlaylist, the service's playback state is copied over, and newPlaylist becomes
     * the service's list with a zero start offset.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.verifyState();
                boolean samePlaylist = true;
                // The very same object counts as the same playlist without further comparison.
                // Otherwise all ten listed fields must be equal, and a null activity playlist
                // counts as different.
                if (playlist != currentPlaylist) {
                    if (playlist != null) {
                        if (!EqualityUtils.equal(currentPlaylist.activityClassName, playlist.activityClassName)
                                || !EqualityUtils.equal(currentPlaylist.id, playlist.id)
                                || !EqualityUtils.equal(currentPlaylist.origin, playlist.origin)
                                || !EqualityUtils.equal(currentPlaylist.folder, playlist.folder)
                                || !EqualityUtils.equal(currentPlaylist.shuffleMode, playlist.shuffleMode)
                                || !EqualityUtils.equal(currentPlaylist.source, playlist.source)
                                || !EqualityUtils.equal(currentPlaylist.repeatMode, playlist.repeatMode)
                                || !EqualityUtils.equal(currentPlaylist.name, playlist.name)
                                || !EqualityUtils.equal(currentPlaylist.items, playlist.items)
                                || !EqualityUtils.equal(currentPlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A service playing a different playlist keeps it.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing; for example, index 3 holding the current track makes index 3
                    // current in newPlaylist. Otherwise the current item is searched for in
                    // newPlaylist, first with equals and then by URI ignoring case, so a match at
                    // index 5 of the new list makes index 5 current.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (currentTrack != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (currentTrack.equals(newPlaylist.items.get(index))) {
                                        currentTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackIndex == -1) {
                                String uri = currentTrack.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            currentTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match is found, or the index falls outside the new list, newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The state is copied so the list shows whether the service is playing or paused;
                // this happens whether or not the playlists matched.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the last one
     * instead of queueing another toast. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the controls. -1 means no color was given, so the active color comes from the text
     * color of the toolbar theme if that theme attribute resolves; otherwise activeColor keeps its
     * previous value. The inactive color is derived from the active one through the same theme, or
     * equals it when no theme is found. Play, pause, previous, next, the title and both times take
     * the active color. Shuffle and repeat start in the inactive color, and their update methods
     * tint an active mode later.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for a ringtone, the device has telephony. The first
     * check that fails shows a long toast naming the problem. Only when all pass does
     * SetRingtoneService start with the item, the playlist folder and the ringtone type (1, 2 or
     * 4).
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony; hasTelephony reports false for a
                    // device whose phone type is PHONE_TYPE_NONE.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanmerix.pop.rock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanmerix.pop.rock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanmerix.pop.rock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Each time setter looks up its view once and keeps it; onStop does not clear these two views,
     * unlike the title and the seek bar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts one track of this activity's playlist. The activity's current index moves even when
     * nothing can play. The item is read through the adapter's playlist, and nothing is sent to
     * the service unless both an item and an audioService reference exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setKeepPosition(false);
            // Sending the play action through startService keeps the service running after this
            // activity unbinds; TRACK_INDEX names the track to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanmerix.pop.rock.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackControls look it up again and set
            // the title from the service's now-playing text.
            trackTitleView = null;
            // While not connected, a bind is requested, and onServiceConnected refreshes the
            // controls once the connection arrives.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps ringtone types to display names: 1 is ringtone, 2 is notification sound and 4 is alarm
     * sound. Any other value, including permission type 3, throws IllegalArgumentException, so
     * callers must convert 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can store it and
     * updatePlaybackControls can compare it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // The manager builds the list from the resource arrays and saves it to the same playlist file
        // that loadPlaylist reads. The playlist id must match the one used in onCreate for
        // isSameAs to treat them as one list.
        Intent intent = new Intent("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio519660_PlaylistManager.class);
        // The builder carries only the playlist's identity, modes and owning class; the manager
        // fills in the tracks from the four resource arrays whose ids go in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio519660/playlist_959066_729038_519660";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager picks up this playlist from its static slot, and the same slot is read back
        // when PLAYLIST_EXPANDED arrives.
        Audio519660_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519660_track_files);
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519660_track_titles);
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio519660_track_descriptions);
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio519660_track_types);
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", "Audio519660_playlist.json");
        // Saving after expanding writes the file that a later loadPlaylist reads.
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, starts a cache sync, restores the saved scroll
     * position, and then runs a pending auto-play if the service is already there. The first call
     * creates the adapter with this activity as click and context-menu listener; later calls only
     * swap its playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // getPreferences returns this activity's own file, separate from the mode file. listIndex
        // is the first fully visible row stored by savePlaybackState, or 0 when none was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play happens either here or in onServiceConnected, whichever first sees both the
        // service and the playlist; both clear the request, so it runs once. A track named in the
        // intent takes priority over the pending first-track start.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                if (mayStartPlayback()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so there is no more to do.
                if (!startPlaybackPending) {
                    return;
                }
                if (mayStartPlayback()) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * && binds tighter than ||, so playback may start when the service is stopped, or when it is
     * paused on a different playlist. If the service is playing anything, or is paused on this
     * playlist, auto-play is blocked. Callers check audioService and playlist for null first.
     */
    private boolean mayStartPlayback() {
        return audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A named file is used instead of getPreferences, so the stored modes are not tied to this
     * activity's class name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.lanmerix.pop.rock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, or OFF when none is stored. valueOf never
     * returns null and throws for a stored name that matches no constant, so the fallbacks (the
     * playlist, then the service, then OFF) apply only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Follows the same rules as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, which
     * refreshPlaylistAdapter scrolls back to. With a playlist it also stores the player state name
     * and the current track index. commit writes before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true only when the service's playlist is the same playlist as this activity's by
     * Playlist.isSameAs. The play/pause buttons, previous, next, seeking and AudioServiceReceiver
     * all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Build.VERSION_CODES.M on, WRITE_SETTINGS is granted on a settings page and checked at
     * runtime; on earlier versions true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, the request is kept
     * in startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState carries
     * across a rotation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item doesn't exist yet; start once the menu is created.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * The seek bar is looked up again here if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing the pending flag keeps a later onCreateOptionsMenu from starting the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop drops it. When the service is on this playlist with a
     * track loaded, the bar spans the track's duration and shows the position, and while playing
     * the once-a-second progress updater starts.
     */
    private void updatePlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached, no
                    // status is set, or the status is the no_track text, so a title set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only drags by the user seek, and the seek
                // reaches the service only while it still plays this playlist; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Nothing of ours is playing: disable seeking, reset the times, show "no track" and
            // refresh the list so no row stays highlighted. Until a new instance has both the
            // service and its playlist (after rotation) the status text restored in onCreate stays.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            if (audioService != null && playlist != null) {
                setTrackTitle(getString(R.string.no_track));
            }
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot and asks it to write the same file
     * that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.SAVE", null, this,
                Audio519660_PlaylistManager.class);
        intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", "Audio519660_playlist.json");
        Audio519660_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag prevents a second chain from starting; the first toggle comes after
     * intervalMillis.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.intervalMillis);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it removes the pending toggle
     * and leaves the time visible, so a stop in the middle of a blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.task);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from the stored preferences, so the icons follow the stored values rather
     * than the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which plays only when the
     * adapter's playlist yields an item.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. An
     * invalid index, or no playlist, leaves the menu empty; a null item loses the info entry and
     * gets a generic header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // startSetRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This is the same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code is not consulted;
     * canWriteSettings tells whether the user granted the setting. If so, the pending request
     * moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music controls wired in onCreate. Play hands this playlist to the service and
     * plays its current index, or index 0 without a playlist; pause and stop send the matching
     * service actions. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the activity's own current index and redraw the list, so the highlighted
     * row changes without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lanmerix.pop.rock.extra.TRACK_INDEX", index);
                intent.putExtra("com.lanmerix.pop.rock.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode rm = getRepeatMode();
            Playlist.RepeatMode newMode;
            String toast;
            switch (rm) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toast = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(newMode, toast);
            return;
        }
    }

    /**
     * The item id is the track index and the group id is the action, as set in
     * onCreateTrackContextMenu; id -1 and unknown groups go to the superclass. Groups 1 to 3 need
     * write settings first and then storage permission. For example, an alarm request without
     * write access goes through requestWriteSettingsPermission(3, i), the settings page,
     * onActivityResult, setSoundWithPermission(3, i) and finally startSetRingtone(i, 4).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2: // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3: // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // Shares the item's now-playing line as plain text through ACTION_SEND; if the line is
            // empty, the activity label is used in its place.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        NowPlayingLabels.getActivityLabel(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // The item is stored before dialog 3 is shown, because onPrepareDialog reads
            // trackInfoItem to start the fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a downloadable, non-live track and arranges for it to play afterwards. The
            // play intent carries the track index, playlist id, manager prefix, the title when
            // there is one, and a PendingIntent that reloads the playlist file. It is wrapped in a
            // PendingIntent that is handed to the cache service as its autoplay intent.
            case 11: // download, then play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code per download keeps each PendingIntent separate:
                        // play intents for different tracks differ only in their extras, and
                        // PendingIntents that differ only in extras and share a request code are
                        // treated as one.
                        int postDownloadRequestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.lanmerix.pop.rock.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lanmerix.pop.rock.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lanmerix.pop.rock.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.lanmerix.pop.rock.extra.PLAYLIST_ID", this.playlist.id);
                        playIntent.putExtra("com.lanmerix.pop.rock.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio519660_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.lanmerix.pop.rock.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio519660_PlaylistManager.createLoadIntent(this,
                                "Audio519660_playlist.json");
                        playIntent.putExtra("com.lanmerix.pop.rock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingPostDownloadIntent = PendingIntent.getService(this,
                                postDownloadRequestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to run after the download, so
                        // the user is told and no download starts.
                        if (pendingPostDownloadIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // is sent to it with the URI, autoplay on and the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingPostDownloadIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.lanmerix.pop.rock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanmerix.pop.rock.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lanmerix.pop.rock.extra.AUTOPLAY_INTENT",
                                    pendingPostDownloadIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Follows the same rules as the entry above, without the play afterwards.
            case 12: // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lanmerix.pop.rock.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lanmerix.pop.rock.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling applies only to queued or downloading entries. The CANCEL intent goes to
            // FileDownloader with the URI, the current timestamp and the cache file name.
            case 13: // cancel download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (cacheService.activeMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState cacheState = cacheService.activeMap.getState(fromUri);
                            if (cacheState == CacheItem.CacheState.QUEUED
                                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent = new Intent("com.lanmerix.pop.rock.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", fromUri);
                                intent.putExtra("com.lanmerix.pop.rock.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.lanmerix.pop.rock.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 14: // play
            case 15: // alternate play
                playTrack(trackIndex);
                return true;
            // Pause and stop act only on the track the service is currently on within this
            // playlist; requests for other rows are ignored.
            case 16: // pause
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setKeepPosition(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            case 17: // stop
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setKeepPosition(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            // For the current track of this playlist, the service seeks back to 0 and the stored
            // download progress is zeroed. For other tracks only the progress is zeroed, which
            // needs the cache service. The list is redrawn when anything changed.
            case 18: // reset position
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setDownloadProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setDownloadProgress(this.playlist.getItemUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // With the cache service bound, the file is deleted directly; otherwise a DELETE
            // action is sent to the service.
            case 19: // delete file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lanmerix.pop.rock.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanmerix.pop.rock.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, and then gets the playlist in one
     * of three ways: by waiting for a load or expansion already in progress, by asking the manager
     * to load an expandable playlist, or by building a fixed playlist straight from resource
     * arrays. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio519660_activity_title);

        // The stub is replaced by the music_controls layout. With View.NO_ID, the inflated view
        // keeps the id from its own layout instead of taking one from the stub. If nothing is
        // inflated, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // Get the Activity index from the activity_000_classes array; this must match the order of activities in the array
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            // Entries in the array are class names relative to the package, so an entry matches
            // when the package name, a dot and the entry together equal this class's full name;
            // for example, package "p" and entry "Audio519660" match the class "p.Audio519660".
            String expandedPackage = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (currentClassName.equals(expandedPackage + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean retained = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was running before the restart; retained then
            // forces a fresh playlist load below.
            if (this.trackInfoItem != null) retained = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, and updatePlaybackControls keeps it until
            // both the service and the playlist are there.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The intent's auto-play track is taken on a fresh start only, not again after a rotation.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.startPlaybackPending = false;
        // A load or expansion that is already running is not started again; its result arrives
        // through PlaylistManagerReceiver. On a fresh start the expandable flags are worked out
        // here, and the refresh animation resumes if an expansion is under way.
        if (Audio519660_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio519660_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A stored list older than a day is rebuilt, and returning to track info forces a
                // reload.
                loadPlaylist(this.showingTrackInfo || retained ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built at once from four parallel resource arrays of files,
                // titles, descriptions and track types. It uses the same id as expandPlaylist, so
                // Playlist.isSameAs can treat the two kinds of list as one.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio519660/playlist_959066_729038_519660";
                builder.source = Playlist.PlaylistBuilder.PlaylistBuilderSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio519660_track_files),
                        resources.getStringArray(R.array.Audio519660_track_titles),
                        resources.getStringArray(R.array.Audio519660_track_descriptions),
                        resources.getStringArray(R.array.Audio519660_track_types));
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // This setting allows the volume keys to set the volume on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 inflates the track info view and keeps it in
     * trackInfoView for updateTrackInfoViews and onSaveInstanceState; closing it either way clears
     * showingTrackInfo, which also stops updateTrackInfoViews from writing into the view. Dialog 3
     * is an indeterminate progress dialog; cancelling it stops the running fetch and removes the
     * dialog, so it is rebuilt the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is either shown as an icon or removed, and the refresh item exists only for
     * expandable playlists. refreshMenuItem is kept for the refresh animation, and an animation
     * start requested before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Safe to remove even if it is not present.
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch and drops the item and service references; the service
     * binding was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (Audio519660.this.trackInfoTask != null) {
            Audio519660.this.trackInfoTask.cancel(true);
            Audio519660.this.trackInfoTask = null;
        }
        Audio519660.this.trackInfoItem = null;
        Audio519660.this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are not handled here, or that leave valid false, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valid = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                valid = true;
                break;
            // Share prefers what the service is playing: the listening_to line with its
            // now-playing text (unless that is the no_track text), followed by the URI of a web
            // item. Without a loaded track it uses the playlist's current item, and with nothing
            // at all it falls back to the activity label.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NowPlayingLabels.getActivityLabel(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                valid = true;
                break;
            // The list position is saved first, so refreshPlaylistAdapter scrolls back to it once
            // the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                valid = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    valid = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    valid = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    valid = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
                            .getClass());
                    startService(stopIntent);
                }
                valid = true;
                break;
        }
        if (!valid) {
            if (super.onOptionsItemSelected(item)) return true;
        }
        return valid;
    }

    /**
     * The list position and playback state are stored each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 the views are filled in. For dialog 3
     * a fetch starts for trackInfoItem: live streams use TrackInfoNetworkTask unless the URI
     * equals lastBadHtml, in which case the info is shown at once with empty metadata. Other
     * tracks have their tags read from an asset file descriptor or, for non-asset items, from the
     * URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                updateTrackInfoViews();
                break;
            case 3: // progress while getting track info
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            TrackInfoNetworkTask task = new TrackInfoNetworkTask(new StreamInfoListener(this, audioItem));
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = audioItem;
                        TrackInfoCallback callback = new TrackTagsCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            TrackInfoAssetTask task = new TrackInfoAssetTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String realPath = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // none is known while the list is still loading after a rotation.
                                String path = this.playlist != null ? this.playlist.folder : null;
                                // For example, folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder leaves the URI as it is.
                                if (path != null && !"".equals(path)) {
                                    realPath = path + "/" + realPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(realPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that can't be opened ends the fetch; the info dialog
                                // then shows the item's title and description with no metadata.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoStreamTask task = new TrackInfoStreamTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed; the removal is posted
                    // so it runs after the current show has completed.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The submenus mark the stored mode each time the menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = Audio519660.this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = subMenu.findItem(id);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (Audio519660.this.getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedMenuItem = subMenu.findItem(id);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the permission types from setSoundWithPermission, and they map to
     * ringtone types 1, 2 and 4 for the stored track. A refusal does nothing further. The pending
     * values are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist depending on the playlist manager's last status.
        if (this.playlistExpandable) {
            // This applies only to expandable playlists. An EXPANDED status asks for a fresh
            // expansion, SAVED reloads the file if it is at most a day old, and any other status
            // leaves the playlist as it is.
            AdManager.onActivityRestart();
            PlaylistManagerStatus status = Audio519660_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones read in onCreate. The scroll offset is read from the live view
     * only while the info dialog is shown; otherwise no offset is stored and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the service unless we are already bound or a bind has been requested.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // playTrack also sets serviceStartRequested, so no second bind is made while one is
        // pending.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent audioServiceIntent = new Intent("com.lanmerix.pop.rock.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.lanmerix.pop.rock.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started, so that its downloads outlive the screen, and bound beside
        // it; cacheConnection loads the cache files. cacheBound holds from the bind request until
        // onStop unbinds.
        if (!this.cacheBound) {
            Intent cacheServiceIntent = new Intent("com.lanmerix.pop.rock.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheServiceIntent);
            this.cacheBound = bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unregisters and nulls each receiver, so each start registers a fresh set, and the
        // null checks prevent a second registration.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanmerix.pop.rock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanmerix.pop.rock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanmerix.pop.rock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanmerix.pop.rock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanmerix.pop.rock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanmerix.pop.rock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanmerix.pop.rock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // We might be coming back from another activity, so update the playback controls.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio519660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so it stops calling the cache service before the unbind
        // below.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbind from the service.
        if (this.serviceBound || this.serviceStartRequested) {
            // Unbinding when connected or still connecting; the service keeps running if it was
            // started by an intent.
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blink stops with the screen; onServiceConnected starts it again after onStart.
        stopTitleBlink();
        // Dropping the cached views ends the progress updater, which needs seekBar, and makes the
        // next updatePlaybackControls look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // This also clears a pending animation start.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the background unchanged. The toolbar text color goes to
     * applyColorTheme, where -1 again means the toolbar theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it was already playing this playlist (or none).
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes take priority over whatever the loaded file holds, so they are
                // read before the playlist is replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the loaded playlist in its static slot.
                Playlist newList = Audio519660_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    Audio519660.this.playlist.repeatMode = repeatMode;
                    Audio519660.this.playlist.shuffleMode = shuffleMode;
                    // Syncing first puts the service's current index and state on the list before
                    // the adapter draws it.
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The list is saved straight away, so the file holds the modes just applied.
                    savePlaylist();
                    // same was worked out before syncWithService, from the service's list as it
                    // was then.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updatePlaybackControls();
                    // Blink the current time while the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved file to load, so the playlist is built by expanding the
                // resources.
                expandPlaylist();
            } else if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Follows the same steps as a load but without the save, since expandPlaylist
                // asked the manager to save after expanding; the refresh animation stops even if
                // no list came back.
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio519660_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    Audio519660.this.playlist.repeatMode = repeatMode;
                    Audio519660.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that matches no constant. Only an expansion
                // error needs action here, and that action is stopping the refresh animation.
                String statusName = intent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on external storage
     * and, when the service is available, with what it is playing. Each change goes to the cache
     * service, and the task reports whether any entry changed so that onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio519660 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] values) {
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Sync up the active map with the file system
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as available, since files are only checked for
                // existence.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean onWiFi = ConnectivityChecker.isOnWifi();
                if (this.activity.audioService != null) {
                    // With the service on another playlist, currentTrack is AudioItem.empty() and
                    // no track of this list is treated as current.
                    boolean audioServiceUsesCurrentPlaylist =
                            this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (audioServiceUsesCurrentPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = this.activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            boolean currentTrackHasSameUrl = false;
                            String uri = item.uri;
                            // URIs are normalized and then compared ignoring case.
                            if ((currentTrack != null && item.uri != null && currentTrack.uri != null)) {
                                String currentTrackUrl = AudioItem.normalizeUri(item.uri);
                                String oldUrl = AudioItem.normalizeUri(currentTrack.uri);
                                currentTrackHasSameUrl = currentTrackUrl.equalsIgnoreCase(oldUrl);
                            }
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone loses its flag. An unpinned
                                // DOWNLOADED entry gets the flag when its file exists and drops
                                // back to NONE when it doesn't; either outcome counts as a change.
                                if (cacheItem.pinned) {
                                    boolean externalFileExists = externalStorageAvailable
                                            && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!externalFileExists) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalFileExists = externalStorageAvailable
                                            && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (externalFileExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, queued entries for downloadable, non-live tracks start
                                // downloading.
                                if (onWiFi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            this.activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!audioServiceUsesCurrentPlaylist || !currentTrackHasSameUrl) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service changes nothing
                            // here.
                            if (audioServiceUsesCurrentPlaylist && currentTrackHasSameUrl) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run.
                    int trackCount = this.activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean externalFileExists = externalStorageAvailable
                                            && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!externalFileExists) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean externalFileExists = externalStorageAvailable
                                                && this.activity.cachedFileExists(cacheItem.fileName);
                                        if (externalFileExists) {
                                            this.activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task never redraws, and an unchanged map needs no redraw.
            if (!isCancelled() && updated) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the service's local broadcasts. STATE_CHANGED sets the
     * buttons, blink and title for each state and then redraws the list; POSITION_CHANGED moves
     * the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore broadcasts unless the service is playing this activity's playlist.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lanmerix.pop.rock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanmerix.pop.rock.extra.STATE");
                // valueOf throws when the STATE extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause and clears the position before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clear the status text unless it shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress updater.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts the blink on the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanmerix.pop.rock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.lanmerix.pop.rock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanmerix.pop.rock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanmerix.pop.rock.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Text arriving while the service is
                // stopped clears the title instead, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.lanmerix.pop.rock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanmerix.pop.rock.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.lanmerix.pop.rock.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio519660.this.setTrackTitle(message);
                }
            }
        }
    }
}
