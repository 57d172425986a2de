package com.lanmerix.pop.rock;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Activities bind to it to read its state and
 * send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService; it tells them what
 * happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent as the STATE extra, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }


    /**
     * The running service, so the playlist manager can hand it the list that a PLAY waits for.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds into the next track to start at; used once.
     */
    public int startOffset;
    /**
     * True when a PLAY of the track that is already playing keeps it playing rather than starting
     * it over.
     */
    private boolean keepPosition;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The item that the player holds (kept after a stop).
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /**
     * The id of the playlist that a PLAY waits for (download-then-play), and the track to play.
     */
    private String waitingPlaylistId;
    private int waitingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only if no newer instance has replaced it since.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent no action matches, and the call only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means the first track of the playlist's order.
            int index = intent.getIntExtra("com.lanmerix.pop.rock.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.lanmerix.pop.rock.extra.PLAYLIST_ID");
            // A null playlistId plays from the list already set, and does nothing when there is
            // none.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list is wanted: have it loaded, and play once onPlaylistLoaded hands it over.
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                PendingIntent loadIntent =
                        intent.getParcelableExtra("com.lanmerix.pop.rock.extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent the PLAY waits until some load of that id reaches
                // onPlaylistLoaded.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load drops the wait, so this PLAY never plays.
                        waitingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only Playing pauses; a track still preparing is not affected.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((getPreviousAction().equals(action) || getNextAction().equals(action)) && playlist != null) {
            // next and previous move the playlist's cursor in every state.
            int index = getNextAction().equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL)
                    : playlist.previous();
            // When stopped, only the playlist's cursor moves.
            if (state == PlaybackState.Stopped) {
                broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.TRACK_CHANGED"));
            } else {
                startTrack(index);
            }
        }
        // The system does not restart a killed service; it waits for the next startService.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has loaded a playlist; a PLAY
     * that waits for this list plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The list arrives on a worker thread; the service's fields are read and changed on
            // the main thread only.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // Only the latest waiting id counts, so a load finishing for an older PLAY is
                    // ignored.
                    if (service.waitingPlaylistId != null && service.waitingPlaylistId.equals(loaded.id)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager with the list from before expansion. That list holds no
     * tracks to play; the activity hands the expanded list over itself, so nothing is done here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return "com.lanmerix.pop.rock.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lanmerix.pop.rock.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lanmerix.pop.rock.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.lanmerix.pop.rock.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.lanmerix.pop.rock.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set list gets the current state at once, since setState only updates the
            // list it knows.
            playlist.state = state;
        }
    }

    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the player holds a prepared track (playing or paused).
     */
    public boolean isTrackLoaded() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * True when the track plays from the network rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 means no prepared track; the same goes for getDuration.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.POSITION_CHANGED")
                    .putExtra("com.lanmerix.pop.rock.extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its URI when it has none), or the "no track" text when stopped.
     */
    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        return getItemText(currentItem);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is used for one track only and reset, so later tracks start at 0.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
            startOffset = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist follows its repeat and shuffle modes; -1 means playback ends here.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what + ", " + extra);
        // Returning true keeps MediaPlayer from calling onCompletion after the error.
        return true;
    }

    /**
     * Plays the track at index; -1 plays the first of the playlist's order. A paused track resumes
     * where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resetting the cursor first lets next() pick the first track of the order.
        if (index == -1) {
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // Same track: a paused one always resumes, a playing one goes on only with keepPosition;
        // anything else starts over.
        if (player != null && AudioItem.sameTrack(playlist.getItem(index), currentItem)
                && (state == PlaybackState.Paused || keepPosition && state == PlaybackState.Playing)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        // The cursor and currentItem are set before preparing, so TRACK_CHANGED receivers and fail
        // see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A web file plays from its downloaded copy when the cache holds one.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                // "audio_cache.dat" is the map looked up here; an unpinned item streams.
                String path = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getFilePath(item.uri) : null;
                // A pinned item whose file is gone from storage streams from its URI.
                if (path == null || !new File(path).exists()) {
                    path = item.uri;
                    streaming = true;
                }
                player.setDataSource(path);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(e.getMessage());
            // fail has already sent Stopped, so neither Preparing nor TRACK_CHANGED goes out.
            return;
        }
        // The state stays Preparing until onPrepared starts the track and sets Playing.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.lanmerix.pop.rock.extra.NOW_PLAYING_TEXT", getItemText(item)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // No text: the activity shows "no track".
        broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * Stops with an ERROR broadcast; it follows the Stopped one so the title keeps the message.
     */
    private void fail(String detail) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is always set here, because fail runs only from startTrack after it assigns
        // the item or from the player startTrack created.
        broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.ERROR")
                .putExtra("com.lanmerix.pop.rock.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play, getItemText(currentItem), detail)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // null means no player; isTrackLoaded and play test for it.
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so the list reads the same state as the
            // service.
            playlist.state = state;
        }
        broadcastManager.sendBroadcast(broadcast("com.lanmerix.pop.rock.broadcast.STATE_CHANGED")
                .putExtra("com.lanmerix.pop.rock.extra.STATE", state.name()));
    }

    private static String getItemText(AudioItem item) {
        // An empty title falls back to the URI, as a null one does.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
