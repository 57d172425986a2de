/*
 * Runs an Android service that owns the active audio cache map and coordinates the services that
 * load, save, download and update cache files. Callers either bind to it or send intents to
 * onStartCommand. Each job is handed to another service by intent, and that service's local
 * broadcasts are handled by four inner receivers, which update the map, the pending-name fields
 * and the download counter, then re-broadcast AudioCache events. Maps are shared by file name
 * through a static registry. Status changes stamp lastUpdateTime, and a save is requested when
 * that stamp is newer than the last confirmed save, either when the last download ends or on
 * destroy. onCreate must register the receivers before any reply can be handled, and onDestroy
 * unregisters them before it clears the map.
 */
package com.lanmerix.pop.rock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
    implements AudioCacheListener {

  /**
   * Name of the SharedPreferences file that holds the not-found flags, stored under keys
   * "notfound_" plus the cache file name.
   */
  private static final String STORE_NAME = "AudioCacheService";

  /**
   * Static registry of cache maps keyed by file name, shared with every user of the class. It is
   * null until the first valid registration. ConcurrentHashMap rejects null keys and values, so
   * registerCacheMap removes the entry instead of storing a null map.
   */
  private static Map<String,AudioCacheMap> caches;
  /**
   * A null or empty name is ignored. A null cache removes the name, so registerCacheMap("a", null)
   * after registerCacheMap("a", m) makes getCacheMap("a") return null again.
   */
  public static void registerCacheMap( String filename,
                                       AudioCacheMap cache ) {
    if( null!=filename && filename.length()>0 ) {
      if( null==caches )
        caches = new ConcurrentHashMap<>();
      if( null!=cache )
          caches.put( filename, cache );
      else
          caches.remove( filename );
    }
  }

  /**
   * Returns null for a null or empty name, for a name that was never registered, or when nothing
   * has been registered yet. setCurrentFile treats null as "not loaded" and starts a load.
   */
  public static AudioCacheMap getCacheMap( String filename ) {
    if( null!=filename
        && filename.length()>0
        && null!=caches )
      return caches.get( filename );
    return null;
  }

  /**
   * Reports true only after markNotFound has flagged the name, for example after mergeAndDelete
   * has folded that file into another one. An empty name reads false without opening the
   * preferences.
   */
  static boolean wasNotFound( Context ctx,
                              String filename ) {
    if( filename.length() > 0 ) {
      SharedPreferences s =
        ctx.getSharedPreferences( STORE_NAME,
                                  Context.MODE_PRIVATE );
      if( null!=s )
        return s.getBoolean( "notfound_" + filename, false );
    }
    return false;
  }

  /**
   * Optional extra listener. statusCallback forwards each status change to it after sending the
   * STATUS_CHANGE broadcast.
   */
  private AudioCacheListener.StatusListener statusListener;

  /**
   * Name whose map is active. It is empty until setCurrentFile runs. SAVE_CACHE and LOAD_CACHE
   * fall back to it, downloads are tagged with it, and it decides which loader and downloader
   * replies count as current.
   */
  String currentFilename = "";
  /**
   * Name of the save in flight. startSaving skips a second save of the same name until a saver
   * reply for that name resets this to "".
   */
  private String pendingSaveFilename;
  /**
   * Name of the load in flight. Loader replies for other names are ignored, and a reply for this
   * name resets it to "" so the name can be loaded again.
   */
  private String loadingFilename;
  /**
   * A load waiting for the running save to end. Each saver reply for the pending save starts it
   * and then clears it.
   */
  private String pendingLoadFilename = "";
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  LocalBroadcastManager localBroadcastManager;

  /**
   * Turns a map's delete results into a DELETED broadcast on success or an ERROR broadcast
   * carrying the path on failure.
   */
  private AudioCacheMap.DeleteListener deleteListener =
    new AudioCacheMap.DeleteListener() {
      @Override
      public final void onDeleteResult( String fileName,
                                        String pathName,
                                        boolean deleted ) {
        if( deleted )
          broadcastDeleted( fileName, pathName );
        else
          broadcastErrorMessage( fileName, getString( R.string.unable_to_delete_file, pathName ) );
      }
    };

  /**
   * Built with deleteListener only, because statusCallback is declared further down and is still
   * null while this initializer runs. onCreate and setCurrentFile attach statusCallback later.
   */
  AudioCacheMap activeMap = new AudioCacheMap( deleteListener);

  /**
   * Timestamps in milliseconds compared by hasUnsavedChanges. For example, a status change at 5000
   * and a confirmed save at 4000 means there are unsaved changes, and a later save at 6000 clears
   * them.
   */
  private long lastUpdateTime;
  private long lastSaveTime;

  /**
   * Generic error broadcast for failed loads and saves. The FILE extra is sent empty, so receivers
   * get no name with it.
   */
  final void broadcastError() {
    final Intent i = new Intent();
    i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.ERROR" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.lanmerix.pop.rock.extra.FILE", "" );
    localBroadcastManager.sendBroadcast( i );
  }

  /**
   * Sent after a loaded file has become current, or after it has been merged into the active map.
   */
  final void broadcastLoaded( String file ) {
    final Intent i = new Intent();
    i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.LOADED" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.lanmerix.pop.rock.extra.FILENAME", file );
    localBroadcastManager.sendBroadcast( i );
  }

  final void broadcastCancelled( String filename ) {
    final Intent i = new Intent();
    i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.CANCELLED" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.lanmerix.pop.rock.extra.FILENAME", filename );
    localBroadcastManager.sendBroadcast( i );
  }

  /**
   * Returns false when no download is pending, because the set is dropped when it empties, or when
   * the URI is null.
   */
  final boolean isPendingDownload( String fromURI ) {
    return null
           !=pendingDownloads
           && null
           !=fromURI
           && pendingDownloads.contains( fromURI );
  }

  /**
   * Makes filename's map the active one. If no map is registered under the name, a fresh empty map
   * is registered and a load starts. The loader's LOADED reply for the current name then calls
   * back here with mergeExisting true.
   */
  final void setCurrentFile( final String filename,
                             boolean mergeExisting ) {
    final AudioCacheMap cache =
      getCacheMap( filename );
    if( null==cache ) {
      this.activeMap =
        new AudioCacheMap( deleteListener );
      // Attached here because a map created outside onCreate would otherwise not report status
      // changes, and those reports are what mark the cache as changed.
      this.activeMap.statusCallback = statusCallback;
      registerCacheMap( filename, this.activeMap );
      startLoading( filename );
    }
    else {
      // Listeners are set again because the registered map may have been created elsewhere or
      // detached by onDestroy.
      cache.deleteListener = deleteListener;
      cache.statusCallback = statusCallback;
      // Merging keeps entries added to the previous active map, such as downloads queued while the
      // load ran. If the registered map already is the active map, nothing is merged.
      if( mergeExisting
          && null
          !=this.activeMap
          && cache
             !=this.activeMap ) {
        cache.mergeFrom( this.activeMap );
      }
      this.activeMap = cache;
    }
    // Assigned in both branches, so later loader and downloader replies are matched against the
    // new name.
    currentFilename = filename;
  }

  /**
   * Always saves the active map, whatever name is given, so the map registered under filename
   * becomes the active one.
   */
  final void requestSave( final String filename ) {
    startSaving( filename, activeMap );
  }

  /**
   * A null or empty name, or a null map, does nothing. If a save for the same name is already
   * pending, this call is dropped rather than queued.
   */
  private void startSaving( final String filename,
                            final AudioCacheMap map ) {
    if( filename!=null
        && filename.length()>0 ) {
      if( map
          !=null
          &&( pendingSaveFilename==null
              ||!filename.equals( pendingSaveFilename ) ) ) {
        Intent i = new Intent( this, AudioCacheSaver.class );
        // Registered before the saver starts, because the intent carries only the name and the map
        // can be found by name through getCacheMap.
        registerCacheMap( filename, map );
        i.putExtra( "com.lanmerix.pop.rock.extra.FILENAME", filename );
        pendingSaveFilename = filename;
        // The saver is started as a foreground service, unlike the loader, which startLoading
        // launches with startService.
        ContextCompat.startForegroundService( this, i );
      }
    }
  }

  /**
   * Only the two timestamps decide this. A status change after the last SAVED reply makes it true.
   */
  private boolean hasUnsavedChanges() {
    return lastUpdateTime>lastSaveTime;
  }

  /**
   * Called when the download counter drops to zero and from onDestroy, so unsaved status changes
   * are written out.
   */
  private void saveIfChanged() {
    if( hasUnsavedChanges() )
      requestSave( currentFilename );
  }

  /**
   * Starts the loader unless the same name is already loading. A different name replaces
   * loadingFilename, so replies for the earlier name stop matching.
   */
  final void startLoading( final String filename ) {
    if( filename!=null
        && filename.length()>0 ) {
      if( loadingFilename==null
          ||!filename.equals( loadingFilename ) ) {
        final Intent i =
          new Intent( this, AudioCacheLoader.class );
        i.putExtra( "com.lanmerix.pop.rock.extra.FILENAME", filename );
        loadingFilename = filename;
        startService( i );
        // If a deferred load is started directly, it is cleared so the saver receiver does not
        // start it a second time.
        if( null!=pendingLoadFilename
            && filename.equals( pendingLoadFilename ) ) {
          pendingLoadFilename = "";
        }
      }
    }
  }

  /**
   * The flag is written with apply, which saves in the background. wasNotFound reads it back.
   */
  private static void markNotFound( Context ctx,
                                    String file ) {
    if( file!=null
        && file.length()>0 ) {
      SharedPreferences s =
        ctx.getSharedPreferences( STORE_NAME, Context.MODE_PRIVATE );
      if( null!=s ) {
        SharedPreferences.Editor e =
          s.edit();
        if( null!=e ) {
          e.putBoolean( "notfound_" + file, true );
          e.apply();
        }
      }
    }
  }

  /**
   * Handles a merge-and-delete load of another file. The active map's entries are merged into the
   * loaded map, which then becomes the active map under currentFilename. The other file is deleted
   * from storage, flagged not found and dropped from the registry. Returns false, and changes
   * nothing, for the current name or for a name with no registered map.
   */
  private boolean mergeAndDelete( String filename ) {
    if( filename!=null
        && filename.length()>0
        &&!filename.equals( currentFilename ) ) {
      final AudioCacheMap cache =
        getCacheMap( filename );
      if( null!=cache ) {
        cache.deleteListener = deleteListener;
        cache.statusCallback = statusCallback;
        if( cache
            !=activeMap
            && null
            !=activeMap ) {
          cache.mergeFrom( activeMap );
        }
        activeMap = cache;
        // Re-registers the current name so that it now resolves to the merged map rather than to
        // the old active one.
        registerCacheMap( currentFilename, activeMap );
        final File f = getFileStreamPath( filename );
        final String path = f.getAbsolutePath();
        if( f.exists() ) {
          // The delete runs in a FileDeleteTask. The merge and the registry change above have
          // already happened whether or not the delete succeeds.
          final FileDeleteTask fileDeleteTask =
            new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
              @Override
              public void onResult( boolean result ) {
                // The result of deleting the merged file is ignored.
              }
            } );
          fileDeleteTask.execute( path );
        }
        // The flag is set even when the file was already missing, so wasNotFound reports true for
        // the merged name.
        markNotFound( this, filename );
        // Removing the old name means a later setCurrentFile for it starts a fresh load.
        if( null!=caches )
          caches.remove( filename );
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when the URI is already pending, when a download was queued, or when the file is
   * already cached. Returns false when there is no active map, when the URI is null or empty, or
   * when the device is offline.
   */
  public final boolean startDownload( String fromURI,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent autoplayIntent ) {
    if( isPendingDownload( fromURI ) )
      return true;

    if( null!=activeMap
        && null!=fromURI
        && fromURI.length()>0 ) {
      // Downloads when overwrite is asked, when the map has no cached entry, or when the cached
      // entry's file is missing from storage.
      if( overwrite
          ||!activeMap.isCached( fromURI )
          ||!( new File( activeMap.getFilePath( fromURI ) ).exists() ) ) {
        if( ConnectivityChecker.isOnline() ) {
          activeMap.setStatus( fromURI, CacheItem.CacheState.QUEUED );
          // Creates the cache folder before the path is handed to the downloader.
          new File( activeMap.getCacheDir() ).mkdirs();
          // The download path is stored in the map before getFilePath is read for TO_PATH below,
          // so the downloader writes where the map expects the file.
          String filepath =
            activeMap.getDownloadPath( fromURI );
          activeMap.setDownloadPath( fromURI, filepath );
          Intent i = new Intent( this, FileDownloader.class );
          i.putExtra( "com.lanmerix.pop.rock.extra.FROM_URI", fromURI );
          i.putExtra( "com.lanmerix.pop.rock.extra.TO_PATH", activeMap.getFilePath( fromURI ) );
          i.putExtra( "com.lanmerix.pop.rock.extra.ACCEPT_HEADER", "audio/*" );
          i.putExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY", autoplay );
          // Tags the download with the current cache name. FileDownloaderReceiver compares the tag
          // to decide whether the reply belongs to the active map or must go to the updater.
          i.putExtra( "com.lanmerix.pop.rock.extra.AUDIO_CACHE_FILENAME", currentFilename );
          i.putExtra( "com.lanmerix.pop.rock.extra.TIMESTAMP", System.currentTimeMillis() );
          if( null != autoplayIntent ) {
            i.putExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY_INTENT", autoplayIntent );
          }
          // The downloader intent always carries OVERWRITE false. The overwrite argument only
          // decides whether this branch is reached.
          i.putExtra( "com.lanmerix.pop.rock.extra.OVERWRITE", false );
          ArrayList<String> unacceptable =
            new ArrayList<String>();
          unacceptable.add( "text/html" );
          i.putStringArrayListExtra( "com.lanmerix.pop.rock.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
          startService( i );
          // Marked pending before returning, so a repeat call for the same URI returns true at
          // once and queues nothing.
          addPendingDownload( fromURI );
          // Only a queued download raises the counter and puts up the download notification, which
          // onDownloadFinished takes down; the offline and empty-URI returns touch neither.
          NotificationCompat.Builder nb =
            getNotificationBuilder();
          final Notification notification =
            nb.setContentText( "" ).build();
          activeDownloads++;
          // The same notification id is updated by PROGRESS replies and removed by stopForeground
          // in onDownloadFinished.
          startForeground( R.id.audio_download_notification, notification );
        }
        else {
          return false;
        }
      }
      else {
        // Already cached with the file present: the status is set to READY and ALREADY_IN_CACHE
        // carries the stored path. The counter and the notification are left alone.
        activeMap.setStatus( fromURI, CacheItem.CacheState.READY );
        String path = activeMap.getFilePath( fromURI );
        final Intent i = new Intent();
        i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.ALREADY_IN_CACHE" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.lanmerix.pop.rock.extra.FROM_URI", fromURI );
        i.putExtra( "com.lanmerix.pop.rock.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( i );
      }
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Downloads without overwrite or autoplay.
   */
  public final boolean download( String fromURI ) {
    return startDownload( fromURI, false, false, null );
  }

  /**
   * Returns false when there is no map, when the name is empty, when the device is offline or when
   * the item is not cached. Otherwise it returns true at once, even though the file is deleted
   * later in a FileDeleteTask. A blank stored path returns true with no change.
   */
  public final boolean deleteCachedFile( final String filename ) {
    if( null!=activeMap
        && null
        !=filename
        && filename.length()>0
        && ConnectivityChecker.isOnline()
        && activeMap.isCached( filename ) ) {
      final String path =
        activeMap.getFilePath( filename );
      if( path==null
          ||path.length()==0 )
        return true;
      if( new File( path ).exists() ) {
        FileDeleteTask fileDeleteTask =
          new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult( boolean deleted ) {
              // The flag and status are reset only after a successful delete. A failed delete
              // leaves the item cached and broadcasts an error with the path.
              if( deleted ) {
                activeMap.setFlag( filename, false );
                activeMap.setStatus( filename, CacheItem.CacheState.READY );
                broadcastDeleted( filename, path );
              }
              else {
                broadcastErrorMessage( filename, getString( R.string.unable_to_delete_file, path ) );
              }
            }
          } );
        fileDeleteTask.execute( path );
      }
      else {
        // The file is already gone, so only the map is reset and no DELETED broadcast is sent.
        activeMap.setFlag( filename, false );
        activeMap.setStatus( filename, CacheItem.CacheState.READY );
      }
      return true;
    }
    return false;
  }

  final void broadcastDownloaded( String fromURI, String path ) {
    final Intent i = new Intent();
    i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.DOWNLOADED" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.lanmerix.pop.rock.extra.FROM_URI", fromURI );
    i.putExtra( "com.lanmerix.pop.rock.extra.TO_PATH", path );
    localBroadcastManager.sendBroadcast( i );
  }

  /**
   * Stamps lastUpdateTime on every status change, and that stamp is what hasUnsavedChanges
   * compares. The broadcast carries the enum constant's name.
   */
  private AudioCacheListener.StatusListener
    statusCallback =
      new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged( String filename,
                                           CacheItem.CacheState status ) {
          lastUpdateTime = System.currentTimeMillis();
          final Intent intent = new Intent();
          intent.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.STATUS_CHANGE" );
          intent.addCategory( Intent.CATEGORY_DEFAULT );
          intent.putExtra( "com.lanmerix.pop.rock.extra.STATUS", status.name() );
          intent.putExtra( "com.lanmerix.pop.rock.extra.FILE", filename );
          localBroadcastManager.sendBroadcast( intent );
          if( statusListener!=null )
            statusListener.onStatusChanged( filename, status );
        }
      };

  /**
   * After onDestroy clears the map this returns CacheItem.empty() instead of null.
   */
  public final CacheItem getItem( String fromURI ) {
    if( null!=activeMap )
        return activeMap.getItem( fromURI );
    return CacheItem.empty();
  }

  public final boolean hasItem( String fromURI ) {
    if( null!=activeMap )
        return activeMap.hasItem( fromURI );
    return false;
  }

  /**
   * The path of fileName in the active map's cache folder; "" when there is no active map.
   */
  final String getCacheFilePath( String fileName ) {
    if( null!=activeMap )
        return new File( activeMap.getCacheDir(), fileName ).getAbsolutePath();
    return "";
  }

  public final boolean isCached( String fromURI ) {
    if( null!=activeMap )
        return activeMap.isCached( fromURI );
    return false;
  }

  /**
   * Returns "" when there is no active map, for example after onDestroy.
   */
  public final String getFilePath( String fromURI ) {
    if( null!=activeMap )
        return activeMap.getFilePath( fromURI );
    return "";
  }

  public final void setItemFlag( String fromURI,
                                 boolean enabled ) {
    if( null!=activeMap )
        activeMap.setFlag( fromURI, enabled );
  }

  public final void setItemStatus( String fromURI,
                                   CacheItem.CacheState status ) {
    if( null!=activeMap )
        activeMap.setStatus( fromURI, status );
  }

  public final void setDownloadProgress( String fromURI,
                                         int percent ) {
    if( null!=activeMap )
        activeMap.setProgress( fromURI, percent );
  }

  final void broadcastDeleted( String fromURI, String path ) {
    final Intent i = new Intent();
    i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.DELETED" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.lanmerix.pop.rock.extra.FROM_URI", fromURI );
    i.putExtra( "com.lanmerix.pop.rock.extra.TO_PATH", path );
    localBroadcastManager.sendBroadcast( i );
  }

  /**
   * Unlike broadcastError, this carries both the item name and a readable message.
   */
  final void broadcastErrorMessage( String fromURI,
                                    String msg ) {
    final Intent i = new Intent();
    i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.ERROR" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.lanmerix.pop.rock.extra.ERROR_MESSAGE", msg );
    i.putExtra( "com.lanmerix.pop.rock.extra.FILE", fromURI );
    localBroadcastManager.sendBroadcast( i );
  }

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads queued by startDownload and not yet finished. It drives the foreground
   * notification and is never left below zero.
   */
  private int activeDownloads;


  /**
   * Built once and reused. PROGRESS replies change its text and progress bar in place. The
   * "audio_cache" channel it names is created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if( notificationBuilder==null ) {
      notificationBuilder =
        new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
          .setContentTitle( getString( R.string.status_downloading ) )
          .setCategory( NotificationCompat.CATEGORY_SERVICE )
          .setSmallIcon( android.R.drawable.stat_sys_download )
          .setTicker( "" )
          .setOnlyAlertOnce( true )
          .setOngoing( true )
          .setShowWhen( false );
    }
    return notificationBuilder;
  }

  /**
   * Each finished, cancelled or failed download lowers the counter. For example, with two
   * downloads queued, the first end leaves 1 and the second leaves 0, which triggers a save if
   * anything changed and removes the notification. A download for the current file that was never
   * counted would take it to -1, which is reset to 0.
   */
  private void onDownloadFinished() {
    activeDownloads--;
    if( activeDownloads<=0 ) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground( true );
    }
  }

  /**
   * Set of URIs with a download in flight. It is null when empty, so isPendingDownload needs no
   * size check.
   */
  private Set<String> pendingDownloads;

  private void addPendingDownload( String fromURI ) {
    if( pendingDownloads==null )
      pendingDownloads =
        new ArraySet<String>();
    // Adding a URI already in the set leaves it unchanged, so one URI is never counted twice here.
    pendingDownloads.add( fromURI );
  }

  private void removePendingDownload( String fromURI ) {
    if( null!=pendingDownloads ) {
      pendingDownloads.remove( fromURI );
      if( pendingDownloads.isEmpty() ) {
        pendingDownloads = null;
      }
    }
  }

  /**
   * A new binder wrapping this service is returned for every bind.
   */
  @Override
  public IBinder onBind( Intent intent ) {
    return new ServiceBinder<>( this );
  }

  /**
   * Handles replies from the loader service, matching them against loadingFilename and
   * currentFilename.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive( Context context,
                           Intent intent ) {
      final String action =
        intent.getAction();
      if( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
        String file = intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        if( file!=null
            && file.length()>0 ) {
          boolean mergeAndDelete =
            intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.MERGE_AND_DELETE", false );
          // A merge-and-delete reply folds the loaded file into the active map. LOADED is
          // broadcast only if the merge happened.
          if( mergeAndDelete ) {
            if( mergeAndDelete( file ) ) {
              lastUpdateTime = System.currentTimeMillis();
              broadcastLoaded( file );
            }
          }
          else {
            // A LOADED reply for any file other than the current one only ends that load, so a load
            // started for an earlier file is dropped once another file becomes current, and the
            // file can be loaded again.
            if( file
                .equals( currentFilename ) ) {
              // Picks up the map registered under the current name and merges in whatever the
              // active map gathered while the load ran.
              setCurrentFile( file, true );
              if( file.equals( pendingLoadFilename ) )
                pendingLoadFilename = "";
              lastUpdateTime = System.currentTimeMillis();
              broadcastLoaded( file );
              loadingFilename = "";
            }
            else if( file.equals( loadingFilename ) )
              loadingFilename = "";
          }
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
        final String file =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        // A cancel is reported only for the load in flight. Cancels for replaced loads are dropped
        // silently.
        if( null!=file
            && file.equals( loadingFilename ) ) {
          broadcastCancelled( file );
          loadingFilename =
            "";
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
        final String file =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        final boolean mergeAndDelete =
          intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.MERGE_AND_DELETE", false );
        // For a merge-and-delete load, a missing file is only flagged, and no error is broadcast
        // because the current file is unaffected.
        if( mergeAndDelete )
          markNotFound( AudioCacheService.this, file );
        else {
          if( file!=null
              && file.equals( loadingFilename ) ) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
        final String file =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        final boolean mergeAndDelete =
          intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.MERGE_AND_DELETE", false );
        // Errors from merge-and-delete loads are ignored. Errors for the current load are
        // broadcast and free the name for another try.
        if( !mergeAndDelete
            && file!=null
            && file.equals( loadingFilename ) ) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles replies from the updater service, which records downloads that finished for a cache
   * file other than the current one.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive( Context context,
                           Intent intent ) {
      final String action =
        intent.getAction();
      if( "com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
        final String key =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.KEY" );
        if( key!=null
            && key.length()>0 ) {
          final String path =
            intent.getStringExtra( "com.lanmerix.pop.rock.extra.PATH" );
          boolean autoplay =
            intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY", false );
          if( autoplay ) {
            final PendingIntent pi =
              intent.getParcelableExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY_INTENT" );
            if( null!=pi ) {
              // A cancelled autoplay PendingIntent is ignored, and DOWNLOADED is still broadcast.
              try {
                pi.send();
              }
              catch( PendingIntent.CanceledException ex ) {
              }
            }
          }
          // The counter is lowered only if the URI was pending here. Otherwise just the broadcast
          // goes out.
          if( isPendingDownload( key ) ) {
            removePendingDownload( key );
            broadcastDownloaded( key, path );
            onDownloadFinished();
          }
          else
            broadcastDownloaded( key, path );
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
        final String key =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.KEY" );
        if( key!=null
            && key.length()>0 ) {
          if( isPendingDownload( key ) ) {
            removePendingDownload( key );
            onDownloadFinished();
          }
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
        final String key =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.KEY" );
        if( key!=null
            && key.length()>0 ) {
          if( isPendingDownload( key ) ) {
            removePendingDownload( key );
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * Handles replies from the saver service. Only a reply for the pending save name is acted on,
   * and each of the three outcomes starts a deferred load if one is waiting.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive( Context context,
                           Intent intent ) {
      final String action =
        intent.getAction();
      if( "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
        String file = intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        if( null!=file
            && file.equals( pendingSaveFilename ) ) {
          // Stamping the save time clears hasUnsavedChanges until the next status change.
          lastSaveTime = System.currentTimeMillis();
          final Intent i = new Intent();
          i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.SAVED" );
          i.addCategory( Intent.CATEGORY_DEFAULT );
          i.putExtra( "com.lanmerix.pop.rock.extra.FILENAME", file );
          localBroadcastManager.sendBroadcast( i );
          pendingSaveFilename = "";
          if( pendingLoadFilename!=null
              && pendingLoadFilename.length()>0 ) {
            startLoading( pendingLoadFilename );
            pendingLoadFilename = "";
          }
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
        final String file =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        if( null!=file
            && file.equals( pendingSaveFilename ) ) {
          broadcastCancelled( file );
          pendingSaveFilename = "";
          if( null!=pendingLoadFilename
              && pendingLoadFilename.length()>0 ) {
            startLoading( pendingLoadFilename );
            pendingLoadFilename = "";
          }
        }
      }
      else if( "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
        final String file =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
        if( null!=file
            && file.equals( pendingSaveFilename ) ) {
          broadcastError();
          pendingSaveFilename = "";
          if( null!=pendingLoadFilename
              && pendingLoadFilename.length()>0 ) {
            startLoading( pendingLoadFilename );
            pendingLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from the downloader service. A reply is applied to the active map when it is
   * tagged with the current cache name or when the active map already holds the URI. Receivers are
   * unregistered in onDestroy before activeMap is set to null.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive( Context context,
                           Intent intent ) {
      final String action =
        intent.getAction();
      String file =
        intent.getStringExtra( "com.lanmerix.pop.rock.extra.AUDIO_CACHE_FILENAME" );
      // The cache name in the reply comes from the tag startDownload put on the request.
      boolean currentFile =
        null!=file
        && file
           .equals( currentFilename );
      if( "com.lanmerix.pop.rock.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
        String fromURI =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
        if( fromURI!=null
            && fromURI.length()>0 ) {
          if( currentFile
              || activeMap.hasItem( fromURI ) ) {
            String path =
              intent.getStringExtra( "com.lanmerix.pop.rock.extra.TO_PATH" );
            activeMap.setStatus( fromURI, CacheItem.CacheState.DOWNLOADING );
            // Downloads started from elsewhere also become pending here, so their end still lowers
            // the counter.
            addPendingDownload( fromURI );
            final Intent i =
              new Intent();
            i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.DOWNLOADING" );
            i.addCategory( Intent.CATEGORY_DEFAULT );
            i.putExtra( "com.lanmerix.pop.rock.extra.FROM_URI", fromURI );
            i.putExtra( "com.lanmerix.pop.rock.extra.TO_PATH", path );
            localBroadcastManager.sendBroadcast( i );
          }
        }
      }
      if( "com.lanmerix.pop.rock.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
        String fromURI =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
        if( fromURI!=null
            && fromURI.length()>0 ) {
          if( currentFile
              || activeMap.hasItem( fromURI ) ) {

            String path =
              intent.getStringExtra( "com.lanmerix.pop.rock.extra.TO_PATH" );

            activeMap.setFlag( fromURI, true );
            activeMap.setStatus( fromURI, CacheItem.CacheState.DOWNLOADED );
            boolean autoplay =
              intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY", false );
            if( autoplay ) {
              final PendingIntent pi =
                intent.getParcelableExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY_INTENT" );
              if( null!=pi ) {
                try {
                  pi.send();
                }
                catch( PendingIntent.CanceledException ex ) {
                }
              }
            }
            // Read before removePendingDownload, which would otherwise make the membership test
            // false.
            boolean updateDownloads = currentFile || isPendingDownload( fromURI );
            removePendingDownload( fromURI );

            broadcastDownloaded( fromURI, path );
            if( updateDownloads )
              onDownloadFinished();
          }

          // Downloads for another cache file are recorded by the updater service.
          if( !currentFile ) {
            String path =
              intent.getStringExtra( "com.lanmerix.pop.rock.extra.TO_PATH" );
            // Runs even when the URI was also applied to the active map above. sendSetDownloaded
            // does nothing if the tag or the path is missing or empty.
            sendSetDownloaded( file, fromURI, path, intent );
          }
        }
      }
      else if( "com.lanmerix.pop.rock.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
        String fromURI =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
        if( fromURI!=null
            && fromURI.length()>0 ) {
          if( currentFile
              || activeMap.hasItem( fromURI ) ) {
            final long bytes =
              intent.getLongExtra( "com.lanmerix.pop.rock.extra.PROGRESS_BYTES", 0l );
            final long outof =
              intent.getLongExtra( "com.lanmerix.pop.rock.extra.TOTAL_BYTES", 0l );
            final String path =
              intent.getStringExtra( "com.lanmerix.pop.rock.extra.TO_PATH" );
            // The notification shows only the last path segment, for example "song.mp3" for
            // "/data/cache/song.mp3".
            String filepart =
              null
              !=path
              ? fileNameOf( path )
              : "";
            NotificationCompat.Builder nb =
              getNotificationBuilder();
            // The progress bar uses total bytes as the maximum and received bytes as the position.
            final Notification notification =
              nb.setContentText( filepart )
                .setProgress( (int) outof, (int) bytes, false )
                .build();
            // Updates the notification that startForeground put up, using the same id.
            notificationManager.notify( R.id.audio_download_notification, notification );
          }
        }
      }
      else if( "com.lanmerix.pop.rock.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
        String fromURI =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
        if( fromURI!=null
            && fromURI.length()>0 ) {
          if( currentFile
              || activeMap.hasItem( fromURI ) ) {
            activeMap.setStatus( fromURI, CacheItem.CacheState.CANCELLED );
            // Only a current-file or pending download lowers the counter. A cancel for another
            // file's known item only changes its status.
            if( currentFile
                ||isPendingDownload( fromURI ) ) {
              removePendingDownload( fromURI );
              onDownloadFinished();
            }
          }
        }
      }
      else if( "com.lanmerix.pop.rock.FileDownloader.broadcast.ERROR".equals( action ) ) {
        String fromURI =
          intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
        if( fromURI!=null
            && fromURI.length()>0 ) {
          if( currentFile
              || activeMap.hasItem( fromURI ) ) {
            // A non-empty message is broadcast in the FILE extra. Otherwise the generic error is
            // sent.
            activeMap.setStatus( fromURI, CacheItem.CacheState.ERROR );
            String msg =
              intent.getStringExtra( "com.lanmerix.pop.rock.extra.ERROR_MESSAGE" );
            if( null!=msg
                && msg.length()>0 ) {
              final Intent i = new Intent();
              i.setAction( "com.lanmerix.pop.rock.AudioCache.broadcast.ERROR" );
              i.addCategory( Intent.CATEGORY_DEFAULT );
              i.putExtra( "com.lanmerix.pop.rock.extra.FILE", msg );
              localBroadcastManager.sendBroadcast( i );
            }
            else
              broadcastError();
            if( currentFile
                ||isPendingDownload( fromURI ) ) {
              removePendingDownload( fromURI );
              onDownloadFinished();
            }
          }
        }
      }
    }
  }

  /**
   * Returns the text after the last '/', or after the last '\' only if there is no '/'. "a/b.mp3"
   * gives "b.mp3", "c:\d.mp3" gives "d.mp3", and a name without separators is returned whole.
   */
  private static String fileNameOf( final String path ) {
    if( null==path )
      return "";
    String filename =
      path;
    int i =
      filename.lastIndexOf( '/' );
    if( i<0 )
      i = filename.lastIndexOf( '\\' );
    if( i>=0 )
      filename = filename.substring( i+1 );
    return filename;
  }

  /**
   * Forwards a finished download for another cache file to the updater, which replies through
   * AudioCacheUpdaterReceiver. The file name, key and path must all be non-empty.
   */
  private void sendSetDownloaded( String filename,
                                  String key,
                                  String path,
                                  final Intent downloadIntent ) {
    if( null!=filename
        && !filename.isEmpty()
        && null!=key
        && !key.isEmpty()
        && null!=path
        && !path.isEmpty() ) {
      final Intent i =
        new Intent( "com.lanmerix.pop.rock.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class );
      if( downloadIntent!=null ) {
        Bundle extras = downloadIntent.getExtras();
        // All extras of the download reply are copied first, including AUTOPLAY and
        // AUTOPLAY_INTENT, then the name, key and path are set over them.
        i.putExtras( extras );
      }
      i.putExtra( "com.lanmerix.pop.rock.extra.AUDIO_CACHE_FILENAME", filename );
      i.putExtra( "com.lanmerix.pop.rock.extra.KEY", key );
      i.putExtra( "com.lanmerix.pop.rock.extra.PATH", path );
      ContextCompat.startForegroundService( this, i );
    }
  }

  /**
   * Sets up the broadcast manager and notification manager that every other method uses, so
   * onCreate has to run before anything is sent. Each receiver is registered only once, guarded by
   * its null check.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance( this );
    notificationManager =
      (NotificationManager) getSystemService( Service.NOTIFICATION_SERVICE );
    // Notification channels exist from Android O on. Earlier versions use the builder's settings
    // alone.
    if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ) {
      NotificationChannel channel =
        new NotificationChannel( "audio_cache",
                                 getString( R.string.audio_manager_notification_channel ),
                                 NotificationManager.IMPORTANCE_LOW );
      channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
      channel.setShowBadge( false );
      channel.enableLights( false );
      channel.enableVibration( false );
      notificationManager.createNotificationChannel( channel );
    }
    // Replaces the shared EMPTY map so that status callbacks are never attached to it.
    if( activeMap==null
        ||activeMap==AudioCacheMap.EMPTY )
    activeMap = new AudioCacheMap( deleteListener );
    activeMap.statusCallback = statusCallback;
    if( null==downloaderReceiver ) {
      final IntentFilter f =
        new IntentFilter( "com.lanmerix.pop.rock.FileDownloader.broadcast.DOWNLOADED" );
      f.addAction( "com.lanmerix.pop.rock.FileDownloader.broadcast.DOWNLOADING" );
      f.addAction( "com.lanmerix.pop.rock.FileDownloader.broadcast.PROGRESS" );
      f.addAction( "com.lanmerix.pop.rock.FileDownloader.broadcast.CANCELLED" );
      f.addAction( "com.lanmerix.pop.rock.FileDownloader.broadcast.ERROR" );
      f.addCategory( Intent.CATEGORY_DEFAULT );
      downloaderReceiver =
        new FileDownloaderReceiver();
      if( null!=downloaderReceiver )
        localBroadcastManager.registerReceiver( downloaderReceiver, f );
    }
    if( null==saverReceiver ) {
      final IntentFilter f =
        new IntentFilter( "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.SAVED" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.CANCELLED" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheSaver.broadcast.ERROR" );
      f.addCategory( Intent.CATEGORY_DEFAULT );
      saverReceiver =
        new AudioCacheSaverReceiver();
      if( null!=saverReceiver ) {
        localBroadcastManager.registerReceiver( saverReceiver, f );
        // Cleared on registration so that the first save is not blocked by a leftover name.
        pendingSaveFilename = "";
      }
    }
    if( null==loaderReceiver ) {
      final IntentFilter f =
        new IntentFilter( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.LOADED" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.CANCELLED" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheLoader.broadcast.ERROR" );
      f.addCategory( Intent.CATEGORY_DEFAULT );
      loaderReceiver =
        new AudioCacheLoaderReceiver();
      if( null!=loaderReceiver ) {
        localBroadcastManager.registerReceiver( loaderReceiver, f );
        loadingFilename = "";
      }
    }
    if( null==updaterReceiver ) {
      final IntentFilter f =
        new IntentFilter( "com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.SAVED" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.CANCELLED" );
      f.addAction( "com.lanmerix.pop.rock.AudioCacheUpdater.broadcast.ERROR" );
      f.addCategory( Intent.CATEGORY_DEFAULT );
      updaterReceiver =
        new AudioCacheUpdaterReceiver();
      if( null!=updaterReceiver ) {
        localBroadcastManager.registerReceiver( updaterReceiver, f );
      }
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Unregisters the receivers first, so no reply can reach the map while it is being cleared.
   */
  @Override
  public void onDestroy() {
    if( downloaderReceiver!=null ) {
      localBroadcastManager.unregisterReceiver( downloaderReceiver );
      downloaderReceiver = null;
    }
    if( saverReceiver!=null ) {
      localBroadcastManager.unregisterReceiver( saverReceiver );
      saverReceiver = null;
      pendingSaveFilename = "";
    }
    if( loaderReceiver!=null ) {
      localBroadcastManager.unregisterReceiver( loaderReceiver );
      loaderReceiver = null;
      loadingFilename = "";
    }
    if( updaterReceiver!=null ) {
      localBroadcastManager.unregisterReceiver( updaterReceiver );
      updaterReceiver = null;
    }
    // Runs while activeMap is still set, because requestSave saves the active map.
    saveIfChanged();
    if( null!=activeMap ) {
      // Listeners are detached because the map stays reachable through the static registry and
      // would otherwise keep calling back into this destroyed service.
      activeMap.statusCallback = null;
      activeMap.deleteListener = null;
    }
    activeMap = null;
    super.onDestroy();
  }

  @Override
  public boolean onUnbind( Intent intent ) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }


  /**
   * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
   * no name is given. START_NOT_STICKY means the system does not restart the service by itself
   * after killing it.
   */
  @Override
  public int onStartCommand( Intent intent,
                             int flags,
                             int startId ) {
    String action =
      intent.getAction();
    if( action.equals( "com.lanmerix.pop.rock.AudioCache.action.START" ) ) {
      // Starting the service is all that is needed.
    }
    else if( action.equals( "com.lanmerix.pop.rock.AudioCache.action.SAVE_CACHE" ) ) {
      String file = intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
      if( file==null
          ||file.length()==0 ) {
        if( null!=currentFilename
            && currentFilename.length()>0 )
          file = currentFilename;
      }
      boolean onlyIfChanged =
        intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.ONLY_IF_CHANGED", false );
      // With ONLY_IF_CHANGED set, a save is requested only when a status change is newer than the
      // last confirmed save.
      if( !onlyIfChanged
          ||hasUnsavedChanges() )
        requestSave( file );
    }
    else if( action.equals( "com.lanmerix.pop.rock.AudioCache.action.LOAD_CACHE" ) ) {
      String file =
        intent.getStringExtra( "com.lanmerix.pop.rock.extra.FILENAME" );
      if( ( null==file
            ||file.length()==0 )
          && null
             !=currentFilename
          && currentFilename.length()>0 ) {
        file = currentFilename;
      }
      // If both the given name and currentFilename are empty, startLoading does nothing.
      startLoading( file );
    }
    else if( action.equals( "com.lanmerix.pop.rock.AudioCache.action.SET_ITEM" ) ) {
      // Setting an item is not handled here.
    }
    else if( action.equals( "com.lanmerix.pop.rock.AudioCache.action.DOWNLOAD" ) ) {
      String fromURI =
        intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
      boolean overwrite =
        intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.OVERWRITE", false );
      boolean autoplay =
        intent.getBooleanExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY", false );
      PendingIntent autoplayPI =
        intent.getParcelableExtra( "com.lanmerix.pop.rock.extra.AUTOPLAY_INTENT" );
      // The outcome of startDownload is not reported back to the sender of the intent.
      startDownload( fromURI, overwrite, autoplay, autoplayPI );
    }
    else if( action.equals( "com.lanmerix.pop.rock.AudioCache.action.DELETE" ) ) {
      String fromURI =
        intent.getStringExtra( "com.lanmerix.pop.rock.extra.FROM_URI" );
      // The URI is used as the item name that deleteCachedFile looks up in the active map.
      deleteCachedFile( fromURI );
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved( Intent rootIntent ) {
    super.onTaskRemoved( rootIntent );
  }
}
