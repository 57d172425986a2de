/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, picked
 * by the intent action. Each step records a PlaylistManagerStatus with setStatus, which keeps it
 * in a field and also writes it to SharedPreferences, so the static readStatus helpers can query
 * it from other components. Results go out as local broadcasts. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is caught in onStartCommand on the main thread,
 * where it sets flags that the worker checks between steps.
 */
package com.lanmerix.pop.rock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lanmerix.pop.rock.Playlist.PlaylistBuilder;
import com.lanmerix.pop.rock.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519660_PlaylistManager
  extends IntentService
{
  /**
   * Store of the current load or save, replaced by each one; onStartCommand and onDestroy can mark
   * it CANCELLED from the main thread, hence volatile.
   */
  private volatile PlaylistStore store;
  /**
   * Builder of the current EXPAND; it is never cleared, so after an EXPAND it stays set for later
   * LOAD checks in this instance.
   */
  private volatile PlaylistBuilder expander;
  /**
   * Set by CANCEL and never reset here, so every later LOAD or EXPAND handled by this instance
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by every instance and outlives the service while the process lives.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
   * broadcast read it.
   */
  private volatile PlaylistManagerStatus status;
  
  public Audio519660_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio519660_PlaylistManager");
    // Not persisted until the first setStatus call.
    this.status = PlaylistManagerStatus.UNKNOWN;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
   * error counts as fresh.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.LOAD", null, context, Audio519660_PlaylistManager.class);
    
    intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", fileName);
    
    intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns the playlist only when the load was not cancelled, did not fail and is young enough.
   * Example: with a max age of a day (86,400,000 ms) and a timestamp two hours old, age is
   * 7,200,000, so the result is FRESH. A timestamp in the future gives a negative age, which is
   * STALE when the max age is positive. On a cancelled or FAILED load the status stays as the
   * caller left it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    this.store = new PlaylistStore();
    if (this.store != null) {
      try
      {
        // Taken before the load, so age is measured from when the load started.
        long now = System.currentTimeMillis();
        
        this.store.load(this, fileName);
        if (!this.store.isCancelled()) {
          if (this.store.state != PlaylistStore.State.FAILED)
          {
            long age = now - this.store.timestamp;
            // a non-positive max age disables the staleness check
            if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
            {
              playlist = new Playlist(this.store, this, (byte)0);
              setStatus(PlaylistManagerStatus.FRESH);
              // AudioService is told before onHandleIntent's cancellation check, so it hears of
              // the playlist even when the load is later reported as cancelled.
              AudioService.onPlaylistLoaded(playlist);
              
              return playlist;
            }
            setStatus(PlaylistManagerStatus.STALE);
            
            return null;
          }
        }
       return null;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted value, not the instance field, so it works without a service instance;
   * valueOf throws if the stored string names no constant.
   */
  static PlaylistManagerStatus readStatus( ContextWrapper context)
  {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    
    SharedPreferences preferences = context.getSharedPreferences("com.lanmerix.pop.rock.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Action and broadcast names in this class start with this prefix; extra keys use a shorter one.
   */
  public static String getActionPrefix()
  {
    return "com.lanmerix.pop.rock.Audio519660.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Null or empty file names give ERROR_SAVING and an ERROR broadcast. Otherwise a new store
   * writes the playlist to a private app file, and success gives SAVED and PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      // Must come before broadcastError, which copies this.status into the broadcast.
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // SAVING also stops onDestroy from marking this store cancelled.
    setStatus(PlaylistManagerStatus.SAVING);
    
    this.store = new PlaylistStore(playlist);
    if (this.store == null) {
      return;
    }
    try
    {
      this.store.state = PlaylistStore.State.RUNNING;
      
      DataOutputStream out = null;
      try
      {
        // MODE_PRIVATE truncates any existing file of the same name.
        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
        
        this.store.write(out);
        this.store.state = PlaylistStore.State.FINISHED;
      }
      catch (IOException e)
      {
        this.store.state = PlaylistStore.State.FAILED;
        // Rethrown so the outer catch reports ERROR_SAVING once the finally block has closed the
        // stream.
        throw e;
      }
      finally
      {
        // Flush and close also run when the write throws, close also when flush throws, and their
        // IOException replaces any earlier one. Either way control reaches the outer catch, which
        // reports ERROR_SAVING.
        if (out != null) {
          try
          {
            out.flush();
          }
          finally
          {
            out.close();
          }
        }
      }
      // Reached only when write, flush and close all succeed.
      setStatus(PlaylistManagerStatus.SAVED);
      
      Intent intent = new Intent();
      intent.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", fileName);
      
      // broadcastManager is set in onCreate, which runs before any intent is handled.
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new name.
   */
  private void setStatus(PlaylistManagerStatus status)
  {
    this.status = status;
    
    SharedPreferences preferences = getSharedPreferences("com.lanmerix.pop.rock.Audio519660.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name; the file name and playlist id extras are added only when
   * non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.ERROR");
    
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Each of these helpers reads the persisted status, so it reports the last step any instance
   * recorded.
   */
  static boolean isExpanding( ContextWrapper context)
  {
    return readStatus(context) == PlaylistManagerStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding( ContextWrapper context)
  {
    PlaylistManagerStatus status = readStatus(context);
    
    return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding( ContextWrapper context)
  {
    PlaylistManagerStatus status = readStatus(context);
    
    return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running load is marked cancelled, but not while saving, so a save in progress
    // is not flagged.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.store != null) && ((this.store.state == PlaylistStore.State.PENDING) || (this.store.state == PlaylistStore.State.RUNNING))) {
      this.store.state = PlaylistStore.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == PlaylistBuilder.PlaylistBuilderSource.PENDING) || (this.expander.state == PlaylistBuilder.PlaylistBuilderSource.RUNNING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the file name is checked, so even a rejected request first shows LOADING.
        setStatus(PlaylistManagerStatus.LOADING);
        
        String fileName = intent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME");
        
        // The default of a day applies only when the intent has no MAX_AGE extra; createLoadIntent
        // always sends 0.
        long maxAgeMillis = intent.getLongExtra("com.lanmerix.pop.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        Playlist playlist = null;
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          
          return;
        }
        playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any of the three cancellation flags turns the result into CANCELLED_LOADING, even if a
        // playlist was loaded; none of them is reset between intents.
        if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Stored only after the cancellation check, so a cancelled load leaves the earlier
            // playlist in place.
            currentPlaylist = playlist;
            
            broadcast.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", fileName);
            
            broadcast.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
          // still LOADING when the store ended FAILED.
          Intent broadcast = new Intent();
          broadcast.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          
          broadcast.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.STATUS", this.status.name());
          
          broadcast.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", fileName);
          
          this.broadcastManager.sendBroadcast(broadcast);
          
          return;
        }
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        
        return;
      }
      if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        
        // Works on the static playlist; with none set the result is ERROR_EXPANDING with no ids.
        Playlist playlist = currentPlaylist;
        String playlistId;
        if (playlist != null)
        {
          playlistId = playlist.id;
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          
          return;
        }
        // A missing extra gives id 0, which getStringArray cannot resolve, so callers must send
        // all four ids.
        int filesResId = intent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILES_RES_ID", 0);
        
        int titlesResId = intent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.TITLES_RES_ID", 0);
        
        int descriptionsResId = intent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
        int trackTypesResId = intent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String fileName = intent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME");
        
        boolean saveAfterExpanding = false;
        // "".equals(null) is false, so a null file name still enables saving; savePlaylist then
        // rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && 
          (intent.getBooleanExtra("com.lanmerix.pop.rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // Checked before any resources are read, so a CANCEL that arrives first skips the build
        // entirely.
        if (this.cancelled)
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new PlaylistBuilder(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              
              String[] titles = resources.getStringArray(titlesResId);
              
              String[] descriptions = resources.getStringArray(descriptionsResId);
              
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              
              // The source playlist's four fields are handed to the builder by reference before
              // the tracks are added.
              this.expander.attributes = playlist.attributes;
              this.expander.settings = playlist.settings;
              this.expander.options = playlist.options;
              this.expander.extras = playlist.extras;
              
              // The four arrays are passed together, one set of entries per track.
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Checked after the build, so a CANCEL during the build stops the result from being
        // published or saved.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistManagerStatus.EXPANDED);
          
          AudioService.onPlaylistExpanded(playlist);
          Intent broadcast = new Intent();
          broadcast.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          
          // Later SAVE requests write the expanded playlist.
          currentPlaylist = expandedPlaylist;
          
          broadcast.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          
          this.broadcastManager.sendBroadcast(broadcast);
          // Runs on the same worker thread after the broadcast, so PLAYLIST_EXPANDED is sent
          // before PLAYLIST_SAVED or ERROR.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE does not check the cancelled flag; a null currentPlaylist ends in ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        
        savePlaylist(currentPlaylist, intent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancellation is handled in onStartCommand
        if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.CANCEL".equals(action)) {}
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a worker that is already busy sees
    // the flags at its next check. stopSelf() takes no start id and so asks the service to stop
    // even with intents still queued. The CANCEL intent is still passed to super and queued, and
    // onHandleIntent does nothing with it.
    if ((intent != null) && ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = PlaylistStore.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
