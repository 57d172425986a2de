package com.lanmerix.pop.rock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmerix.pop.rock.Playlist.PlaylistBuilder;
import com.lanmerix.pop.rock.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL arrives
 * through onStartCommand on the main thread, so the fields shared with the worker are volatile.
 */
public class Audio519660_PlaylistManager
  extends IntentService
{
  /**
   * Each LOAD or SAVE replaces this store, so onDestroy and cancel reach only the most recent one.
   */
  private volatile PlaylistStore store;
  private volatile PlaylistBuilder expander;
  private volatile boolean cancelled;
  /**
   * Shared across service instances. LOAD sets it to the loaded playlist, EXPAND to the expanded
   * one, and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistManagerStatus status;
  
  public Audio519660_PlaylistManager()
  {
    super("Audio519660_PlaylistManager");
    this.status = PlaylistManagerStatus.UNKNOWN;
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.LOAD", null, paramContext, Audio519660_PlaylistManager.class);
    
    localIntent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", paramString);
    
    // A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here
    // accepts a file of any age.
    localIntent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, or finds the file stale. Staleness and the two
   * exceptions also record a status; cancellation and a FAILED store do not.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    
    this.store = new PlaylistStore();
    if (this.store != null) {
      try
      {
        long l1 = System.currentTimeMillis();
        
        this.store.load(this, paramString);
        if (!this.store.isCancelled()) {
          if (this.store.state != PlaylistStore.State.FAILED)
          {
            // Age is now minus the stored timestamp. Example: with a max age of 86400000 ms, a
            // file saved 90000000 ms ago is STALE, and a timestamp in the future gives a negative
            // age that is also STALE.
            long l2 = l1 - this.store.timestamp;
            // a non-positive max age disables the staleness check
            if ((paramLong <= 0L) || ((l2 >= 0L) && (l2 <= paramLong)))
            {
              localPlaylist = new Playlist(this.store, this, (byte)0);
              setStatus(PlaylistManagerStatus.FRESH);
              // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
              AudioService.onPlaylistLoaded(localPlaylist);
              
              return localPlaylist;
            }
            setStatus(PlaylistManagerStatus.STALE);
            
            return null;
          }
        }
       return null;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * The status is read from SharedPreferences, not from the field, so other components can query
   * it without a service instance. A stored name that is not a PlaylistManagerStatus constant
   * makes valueOf throw.
   */
  static PlaylistManagerStatus readStatus( ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = PlaylistManagerStatus.UNKNOWN;
    
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lanmerix.pop.rock.Audio519660.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistManagerStatus = PlaylistManagerStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }
    return localPlaylistManagerStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.lanmerix.pop.rock.Audio519660.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Null or empty arguments report ERROR_SAVING and broadcast an error instead of throwing.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistManagerStatus.SAVING);
    
    this.store = new PlaylistStore(paramPlaylist);
    if (this.store == null) {
      return;
    }
    try
    {
      // The state goes to RUNNING before the file is opened, so a CANCEL during the write can see
      // it; onDestroy still skips cancelling while the status is SAVING.
      this.store.state = PlaylistStore.State.RUNNING;
      
      DataOutputStream localDataOutputStream = null;
      try
      {
        // Mode 0 (MODE_PRIVATE) truncates any existing file of the same name.
        localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
        
        this.store.write(localDataOutputStream);
        this.store.state = PlaylistStore.State.FINISHED;
      }
      catch (IOException localIOException)
      {
        this.store.state = PlaylistStore.State.FAILED;
        throw localIOException;
      }
      finally
      {
        // Flush and close also run when the write throws, close also when flush throws, and their
        // IOException replaces any earlier one. Either way control reaches the outer catch, which
        // reports ERROR_SAVING.
        if (localDataOutputStream != null) {
          try
          {
            localDataOutputStream.flush();
          }
          finally
          {
            localDataOutputStream.close();
          }
        }
      }
      setStatus(PlaylistManagerStatus.SAVED);
      
      Intent localIntent = new Intent();
      localIntent.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      localIntent.addCategory("android.intent.category.DEFAULT");
      
      localIntent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", paramString);
      
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException1)
    {
      localIOException1.printStackTrace();
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Commits synchronously so that readStatus, called from another thread, sees the new value at
   * once.
   */
  private void setStatus(PlaylistManagerStatus paramPlaylistManagerStatus)
  {
    this.status = paramPlaylistManagerStatus;
    
    SharedPreferences localSharedPreferences = getSharedPreferences("com.lanmerix.pop.rock.Audio519660.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistManagerStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.ERROR");
    
    localIntent.addCategory("android.intent.category.DEFAULT");
    
    // The STATUS extra is the current status field, so setStatus must run before this method is
    // called.
    localIntent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding( ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistManagerStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding( ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = readStatus(paramContextWrapper);
    
    return (localPlaylistManagerStatus == PlaylistManagerStatus.LOADING) || (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding( ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = readStatus(paramContextWrapper);
    
    return (localPlaylistManagerStatus == PlaylistManagerStatus.SAVING) || (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDING);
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
    // A store that is saving is left alone so that destroying the service does not mark a partly
    // written file as cancelled.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.store != null) && ((this.store.state == PlaylistStore.State.PENDING) || (this.store.state == PlaylistStore.State.RUNNING))) {
      this.store.state = PlaylistStore.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == PlaylistBuilder.PlaylistBuilderSource.PENDING) || (this.expander.state == PlaylistBuilder.PlaylistBuilderSource.RUNNING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str3 = paramIntent.getAction();
      if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.LOAD".equals(str3))
      {
        setStatus(PlaylistManagerStatus.LOADING);
        
        String str4 = paramIntent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME");
        
        // The default of 86400000 ms (24 hours) applies only when the intent has no MAX_AGE extra;
        // createLoadIntent always sends 0.
        long l = paramIntent.getLongExtra("com.lanmerix.pop.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        Playlist localPlaylist2 = null;
        if ((str4 == null) || ("".equals(str4)))
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(str4, null);
          
          return;
        }
        localPlaylist2 = loadPlaylist(str4, l);
        // Any cancel flag set while loading turns the result into CANCELLED_LOADING, even when a
        // playlist was loaded.
        if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
          if (localPlaylist2 != null)
          {
            if (localPlaylist2 != null)
            {
              Intent localIntent8 = new Intent();
              localIntent8.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
              
              localIntent8.addCategory("android.intent.category.DEFAULT");
              
              // currentPlaylist is assigned before the broadcast so receivers can read it through
              // getCurrentPlaylist.
              currentPlaylist = localPlaylist2;
              
              localIntent8.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", str4);
              
              localIntent8.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              
              this.broadcastManager.sendBroadcast(localIntent8);
            }
            return;
          }
          Intent localIntent7 = new Intent();
          localIntent7.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          
          localIntent7.addCategory("android.intent.category.DEFAULT");
          
          // Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or ERROR_LOADING. A
          // load that failed without an exception leaves the status at LOADING.
          localIntent7.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.STATUS", this.status.name());
          
          localIntent7.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME", str4);
          
          this.broadcastManager.sendBroadcast(localIntent7);
          
          return;
        }
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(str4, null);
        
        return;
      }
      if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.EXPAND".equals(str3))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        
        Playlist localPlaylist1 = currentPlaylist;
        String str1;
        if (localPlaylist1 != null)
        {
          str1 = localPlaylist1.id;
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, (String)null);
          
          return;
        }
        // The four resource ids default to 0 when missing, and getStringArray then throws
        // Resources.NotFoundException.
        int k = paramIntent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILES_RES_ID", 0);
        
        int i1 = paramIntent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.TITLES_RES_ID", 0);
        
        int i2 = paramIntent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
        int i3 = paramIntent.getIntExtra("com.lanmerix.pop.rock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String str2 = paramIntent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME");
        
        boolean bool = false;
        // Saving is done only when the intent asks for it and the filename is not empty. A null
        // filename still passes this check, and savePlaylist then rejects it.
        if ((!"".equals(str2)) && 
          (paramIntent.getBooleanExtra("com.lanmerix.pop.rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", bool))) {
          bool = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(k);
              
              String[] arrayOfString2 = localResources.getStringArray(i1);
              
              String[] arrayOfString3 = localResources.getStringArray(i2);
              
              String[] arrayOfString4 = localResources.getStringArray(i3);
              
              // The expanded playlist copies the attributes, settings, options and extras of the
              // current one.
              this.expander.attributes = localPlaylist1.attributes;
              this.expander.settings = localPlaylist1.settings;
              this.expander.options = localPlaylist1.options;
              this.expander.extras = localPlaylist1.extras;
              
              expandedPlaylist = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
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
        // Cancellation is checked after build, so a completed expansion that was cancelled
        // part-way is thrown away.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, str1);
          
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistManagerStatus.EXPANDED);
          
          // AudioService receives the playlist from before expansion, not expandedPlaylist.
          AudioService.onPlaylistExpanded(localPlaylist1);
          if (expandedPlaylist != null)
          {
            Intent localIntent6 = new Intent();
            localIntent6.setAction("com.lanmerix.pop.rock.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            localIntent6.addCategory("android.intent.category.DEFAULT");
            
            // The expanded playlist becomes current before the broadcast and before any save, so a
            // SAVE queued later writes the expanded list.
            currentPlaylist = expandedPlaylist;
            
            localIntent6.putExtra("com.lanmerix.pop.rock.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            
            this.broadcastManager.sendBroadcast(localIntent6);
          }
          if (bool) {
            savePlaylist(expandedPlaylist, str2);
          }
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, str1);
        }
        return;
      }
      if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.SAVE".equals(str3))
      {
        setStatus(PlaylistManagerStatus.SAVING);
        
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.lanmerix.pop.rock.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancellation is handled in onStartCommand
        if ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.CANCEL".equals(str3)) {}
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here because onHandleIntent runs intents one at a time, and a CANCEL
    // queued there would wait until the running work had finished.
    if ((paramIntent != null) && ("com.lanmerix.pop.rock.Audio519660.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = PlaylistStore.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which cancels any store or builder that is still pending or
      // running.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
