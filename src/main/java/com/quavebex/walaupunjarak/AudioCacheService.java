/*
 * Keeps an in-memory map of audio URIs to cache entries for one named cache file, and runs
 * downloads, saves, loads and cross-file updates by starting worker services with intents and
 * handling the local broadcasts they send back. Callers reach it through onStartCommand actions or
 * the binder, and results are re-announced as AudioCache local broadcasts. The current map and
 * file name are the working state, while a static registry keyed by file name keeps maps across a
 * switch or a new service instance. The loadingFile and savingFile names stop a second load or
 * save of the same file, and the pending set plus activeDownloads keep the service in the
 * foreground until the last download ends, when unsaved changes are saved. The broadcast paths
 * rely on onCreate having set up the broadcast manager, the notification channel and the
 * receivers.
 */
package com.quavebex.walaupunjarak;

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

/**
 * Implements AudioCacheApi by delegating item queries and updates to currentCache; each delegate
 * falls back to an empty result once onDestroy has cleared that field.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi
{

	/**
	 * Set in onCreate; every broadcast sent or received here goes through this process-local
	 * manager, so none of them leaves the app.
	 */
	LocalBroadcastManager localBroadcastManager; 
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update changes the same builder and any text or
	 * progress it set stays until overwritten.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of downloads holding the foreground notification; raised once per started download in
	 * showForeground and lowered in onDownloadFinished, where it is clamped so it does not stay
	 * below zero.
	 */
	private int activeDownloads;
	/**
	 * Source URIs with a download in flight; created on the first add and set back to null when it
	 * empties, so null and empty both mean nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Millisecond times compared by hasChangedSinceSave: the first moves on every status change or
	 * applied load, the second is the start time of the last successful save.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	/**
	 * Names of the cache file being loaded or saved, or empty; loadCache and startSaver refuse a
	 * second job for the same name while it is set, and the result receivers clear it.
	 */
	private String loadingFile;
	private String savingFile;
    /**
     * A cache file name whose load waits for the running save to end; each saver result starts it,
     * and a load of that name clears it.
     */
    private String queuedLoadFile = "";
	/**
	 * Name of the cache file that currentCache belongs to; downloads are tagged with it so their
	 * results can be matched back after a switch.
	 */
	String currentFile = "";
	/**
	 * Registry of maps by cache file name, shared by every instance in the process; created lazily
	 * by registerCache as a ConcurrentHashMap, so it may be read and written from several threads.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
   /**
    * Receives delete results from maps owned by this service and turns them into a DELETED
    * broadcast, or an ERROR broadcast naming the path that could not be removed.
    */
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){
		@Override
      public void onDeleteResult(String fileName, String filePath, boolean isSuccess)
      {
         if (isSuccess)
         {
            broadcastDeleted(fileName,filePath);
         }
         else
         {
            broadcastErrorMessage(fileName,getString(R.string.unable_to_delete_file,filePath));
         }
      }
   };
	/**
	 * Built at construction with deleteListener, which is declared above and so already set;
	 * statusForwarder is declared further down and is still null at this point, which is why
	 * onCreate attaches it.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Optional extra listener that statusForwarder calls after broadcasting; nothing is forwarded
	 * while it is null.
	 */
	private StatusListener statusListener;

	/**
	 * Value passed to the constructor of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
   {
      return 1024;
   }
	/**
	 * Each call adds one to activeDownloads and posts the notification under the same id, so
	 * repeated calls update one foreground notification rather than stacking several.
	 */
	private void showForeground(Notification notification)
   {
      activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Created once on the audio_cache channel as an ongoing notification that alerts only once, so
	 * later progress updates make no new sound or vibration.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
   {
      if (this.notificationBuilder == null)
      {
         this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
            "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
      }
      return this.notificationBuilder;
   }
	private void addPending(String filePath)
   {
		if (this.pendingDownloads == null)
      {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(filePath);
	}
	private void removePending(String filePath)
   {
		if (this.pendingDownloads != null)
      {
			this.pendingDownloads.remove(filePath);
			// Dropping the emptied set lets isPending answer false on the null check alone.
			if (this.pendingDownloads.isEmpty())
         {
				this.pendingDownloads = null;
			}
		}
	}
	/**
	 * False for a null key and when nothing is pending, so callers need no checks of their own.
	 */
	final boolean isPending(String from)
   {
		return (this.pendingDownloads != null && from != null && this.pendingDownloads.contains(from));
	}
	/**
	 * Lowers the count and, at zero, saves if anything changed and removes the notification with
	 * stopForeground(true); the clamp absorbs an extra release, e.g. a count of 0 goes to -1, is
	 * reset to 0, and the next download starts again from 1.
	 */
	private void onDownloadFinished()
   {
      this.activeDownloads--;
      if (this.activeDownloads <= 0)
      {
         this.activeDownloads = 0;
         saveIfChanged();
         stopForeground(true);
      }
   }
   /**
    * Starts the saver for a non-empty name with a map, unless that name is already being saved;
    * the map is registered under the name first, and the intent carries only the name and the
    * start time, which the SAVED result hands back.
    */
   private void startSaver(String fileName, AudioCacheMap cache)
   {
      if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFile))
      {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			intent.putExtra("com.quavebex.walaupunjarak.extra.FILENAME", fileName);
			intent.putExtra("com.quavebex.walaupunjarak.extra.TIMESTAMP", System.currentTimeMillis());
			this.savingFile = fileName;
			// On Android O and later this uses startForegroundService, so the started service must
			// then call startForeground itself.
			ContextCompat.startForegroundService(this, intent);
		}
	}
   // hands a finished download of another cache file over to the updater service
   private void startUpdater(String cacheFileName, String key, String path, Intent source)
   {
      // All three values must be non-empty or no updater is started.
      if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
      {
         Intent intent = new Intent("com.quavebex.walaupunjarak.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);
         // Copying the download result's extras first lets values such as AUTOPLAY and
         // AUTOPLAY_INTENT travel with the request; the three extras set next replace any
         // same-named values.
         if (source != null)
         {
            intent.putExtras(source.getExtras());
         }
         intent.putExtra("com.quavebex.walaupunjarak.extra.AUDIO_CACHE_FILENAME", cacheFileName);
         intent.putExtra("com.quavebex.walaupunjarak.extra.KEY", key);
         intent.putExtra("com.quavebex.walaupunjarak.extra.PATH", path);
         ContextCompat.startForegroundService(this, intent);
      }
   }
   /**
    * Saves only the current map under currentFile, and only when a change is newer than the last
    * save.
    */
   private void saveIfChanged()
   {
		if (hasChangedSinceSave()) {
			startSaver(this.currentFile, this.currentCache);
		}
	}
   /**
    * Saves the current map under the given name whether or not anything changed, even if the name
    * differs from currentFile.
    */
   final void saveCache(String fileName)
   {
		startSaver(fileName, this.currentCache);
	}
	/**
	 * Makes fileName current: an unregistered name gets a fresh empty map that is registered and
	 * then loaded from disk, while a registered map is reused with this service's listeners
	 * attached and, when merge is set, the previous current map merged into it. The load started
	 * here fills the map in only later, when the loader reports back.
	 */
	final void switchCache(String fileName, boolean merge)
   {
		AudioCacheMap cache = findCache(fileName);
      if (cache == null)
      {
		   this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
         this.currentCache.statusListener = statusForwarder;
         registerCache(fileName, this.currentCache);
		   loadCache(fileName);
      }
		else
      {
		   cache.deleteListener = deleteListener;
         cache.statusListener = statusForwarder;
			// The check keeps a map from being merged into itself when the registered map already
			// is the current one.
			if (merge && this.currentCache != null && cache != this.currentCache)
         {
				cache.mergeFrom(this.currentCache);
			}
		   this.currentCache = cache;
		}
		this.currentFile = fileName;
	}
	/**
	 * Folds a separately loaded cache file into the current one: the map registered under fileName
	 * becomes current with the old current entries merged in, and the source file is then deleted,
	 * marked not found and dropped from the registry. Returns true only when a map was registered
	 * under fileName; an empty name or the current name returns false at once.
	 */
	private boolean mergeCache(String fileName)
   {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFile))
      {
			return false;
		}
		AudioCacheMap otherCache = findCache(fileName);
		if (otherCache != null)
      {
			if (otherCache != null)
         {
				otherCache.deleteListener = deleteListener;
            otherCache.statusListener = statusForwarder;
            if (otherCache != this.currentCache && this.currentCache != null)
            {
               otherCache.mergeFrom(this.currentCache);
            }
				this.currentCache = otherCache;
				// The adopted map is registered under the current file name, so later lookups of
				// currentFile find it.
				registerCache(this.currentFile, this.currentCache);
			}
			// getFileStreamPath resolves the name inside the app's private files directory; the
			// delete runs in the background and its result is ignored.
			File file = getFileStreamPath(fileName);
			final String filePath = file.getAbsolutePath();
			if (file.exists())
         {
				FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.Callback(){
					@Override
               public void onResult(boolean result)
               {
               }
				});
				deleteFileTask.execute(filePath);
			}
			// Recorded in preferences so the deleted file is remembered as absent.
			markNotFound(this, fileName);
			if (fileName != null && fileName.length() > 0 && cachesByName != null)
         {
				// With the entry gone, findCache for this name returns null, and a later
				// switchCache to it would build a fresh map and load from disk.
				cachesByName.remove(fileName);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns null for an empty name or while nothing has been registered yet.
	 */
	public static AudioCacheMap findCache(String fileName)
   {
		return (fileName != null && fileName.length() > 0 && cachesByName != null
		             ? cachesByName.get(fileName)
		             : null);
	}
	/**
	 * A null map removes the name instead of storing it; empty names are ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
   {
		if (fileName == null || fileName.length() <= 0)
         return;
		if (cachesByName == null)
      {
			cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cachesByName == null)
         return;
		if (cache != null)
      {
			cachesByName.put(fileName, cache);
		}
		else
      {
			cachesByName.remove(fileName);
		}
	}
	/**
	 * Starts the loader with a plain startService rather than as a foreground service; the result
	 * arrives through AudioCacheLoaderReceiver, which clears loadingFile.
	 */
	final void loadCache(String fileName)
   {
		if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFile))
      {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FILENAME", fileName);
		this.loadingFile = fileName; //set loading flag to prevent repeats
		startService(intent);
		// Starting the load satisfies any queued request for the same name.
		if (fileName.equals(this.queuedLoadFile))
      {
			this.queuedLoadFile = "";
		}
	}
   /**
    * Attached to each map this service takes over; each status change moves lastChangeTime, so
    * hasChangedSinceSave turns true and the next saveIfChanged writes the map.
    */
   private StatusListener statusForwarder = new StatusListener()
   {
      @Override
      public void onStatusChanged(String key, CacheItem.Status status)
      {
         lastChangeTime = System.currentTimeMillis();
         Intent intent = new Intent();
         intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The status goes out as its enum constant name, with the item key under FILE.
         intent.putExtra("com.quavebex.walaupunjarak.extra.STATUS",status.name());
         intent.putExtra("com.quavebex.walaupunjarak.extra.FILE",key);
         localBroadcastManager.sendBroadcast(intent);
         if (statusListener != null)
         {
            statusListener.onStatusChanged(key,status);
         }
      }
   };
	/**
	 * Writes the boolean notfound_<fileName> into the AudioCacheService preferences; apply writes
	 * it to disk asynchronously.
	 */
	static private void markNotFound(Context context, String fileName)
   {
		//remember that this cache file was not found
		if (fileName != null && fileName.length() > 0)
      {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
			               Context.MODE_PRIVATE);
			if (preferences == null)
         {
				return;
			}
			SharedPreferences.Editor editor = preferences.edit();
			if (editor == null)
         {
				return;
			}
			editor.putBoolean("notfound_" + fileName, true);
			editor.apply();
		}
	}
	/**
	 * E.g. a change at 100 with a save started at 105 gives false; a later change at 110 makes it
	 * true again, even after the save that started at 105 reports success.
	 */
	private boolean hasChangedSinceSave()
   {
		return (this.lastChangeTime > this.lastSavedTime);
	}
	/**
	 * These setters act on the current map only and do nothing once onDestroy has cleared it.
	 */
	public final void setItemProgress(String key, int progress)
   {
		if (currentCache != null)
      {
		    currentCache.setProgress(key,progress);
		}
	}
   public final void setItemStatusWithProgress(String key, int progress, CacheItem.Status status)
   {
		if (currentCache != null)
      {
		    currentCache.setStatusWithProgress(key,progress,status);
		}
	}
	public final void setItemStatus(String key, CacheItem.Status status)
   {
		if (currentCache != null)
      {
		    currentCache.setStatus(key,status);
		}
	}

	/**
	 * A plain download: no overwrite, no autoplay and no follow-up intent.
	 */
	public final boolean download(String uri)
	{
		return downloadAudio(uri,false,false,null);
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file still exists,
	 * or when a new download was started; returns false for an empty URI, a missing map or
	 * unavailable storage. overwrite only skips the cached-file check.
	 */
	public final boolean downloadAudio(String from, boolean overwrite, boolean autoplay, PendingIntent playNext)
   {
		if (isPending(from))
			return true;
		if (currentCache != null && from != null && from.length() > 0)
      {
         // A cached entry whose file is gone falls through and is downloaded again.
         if (!overwrite && currentCache.isCached(from))
         {
            String toPath = currentCache.getPath(from);

				File toFile = new File(toPath);
			if (toFile.exists()) {
				// The existing file is reused: the entry is marked READY and ALREADY_IN_CACHE is
				// sent instead of starting a download.
				currentCache.setStatus(from,CacheItem.Status.READY);
				broadcastAlreadyInCache(from,toPath);
				return true;
			}
		}
		if (!StorageUtils.isAvailable()) {
			return false;
		}
		// Counted only here, where a download starts, so each count is matched by a finish.
		// The builder is shared, so the content text left by the last progress update is cleared
		// here.
		Notification notif = this.getNotificationBuilder().setContentText("").build();
		showForeground(notif);
		// Setting QUEUED goes through statusForwarder, which broadcasts it and marks the cache as
		// changed.
		currentCache.setStatus(from,CacheItem.Status.QUEUED);
		// Creates the target directory if needed; the result of mkdirs is not checked.
		File toDir = new File(currentCache.getDirectory());
		toDir.mkdirs();
      // A fresh path is created and stored on the entry before the downloader starts, so the entry
      // points at the file being written.
      String toPath = currentCache.createPath(from);
      currentCache.setPath(from,toPath);
		Intent intent = new Intent(this,FileDownloader.class);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FROM_URI",from);
		intent.putExtra("com.quavebex.walaupunjarak.extra.TO_PATH",currentCache.getPath(from));
		intent.putExtra("com.quavebex.walaupunjarak.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY",autoplay);
		// Tags the download with the cache file current now; FileDownloaderReceiver compares it
		// with currentFile to tell whether the result still belongs to the current map after a
		// switch.
		intent.putExtra("com.quavebex.walaupunjarak.extra.AUDIO_CACHE_FILENAME",currentFile);
			intent.putExtra("com.quavebex.walaupunjarak.extra.TIMESTAMP",System.currentTimeMillis());
			if (playNext != null) {
				intent.putExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY_INTENT",playNext);
			}
			intent.putExtra("com.quavebex.walaupunjarak.extra.OVERWRITE",false);
			// text/html is listed as unacceptable, while the accept header above asks for any
			// audio type.
			ArrayList<String> unacceptables = new ArrayList<String>();
			unacceptables.add("text/html");
			intent.putStringArrayListExtra("com.quavebex.walaupunjarak.extra.UNACCEPTABLE_MIME_TYPES",unacceptables);
			// Started with a plain startService; progress and completion come back as
			// FileDownloader broadcasts.
			startService(intent);

			// Marked pending only after the downloader has been started; a repeat call for the
			// same URI then returns true at the top without starting another download.
			addPending(from);
			return true;
		}
		return false;
	}
	/**
	 * Returns true whenever the URI is cached and storage is available, even if its file is
	 * already gone, and the deletion itself may finish later; returns false otherwise.
	 */
	public final boolean deleteAudio(String from)
	{
		if (currentCache != null && from != null && from.length() > 0 && StorageUtils.isAvailable() && currentCache.isCached(from))
      {
		   final String toPath = currentCache.getPath(from);
         if (toPath != null && toPath.length() > 0)
         {
            File file = new File(toPath);
            // With a file on disk the entry is reset only after the background delete reports
            // success; with none it is reset at once, without a DELETED broadcast. Reset means not
            // retained and READY.
            if (file.exists())
            {
               FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.Callback()
               {
                  public void onResult(boolean result)
                  {
                     if (result)
                     {
                        currentCache.setRetained(from,false);
                        currentCache.setStatus(from,CacheItem.Status.READY);

                        broadcastDeleted(from,toPath);
                     }
							else {
								broadcastErrorMessage(from,getString(R.string.unable_to_delete_file,toPath));
							}

				}
            });
            // The delete runs in the background; its callback either resets the entry and
            // broadcasts DELETED or broadcasts an error with the path.
            deleteFileTask.execute(toPath);
         }
         else
         {
            currentCache.setRetained(from,false);
            currentCache.setStatus(from,CacheItem.Status.READY);
			}
		}

		return true;
	}
	return false;
}
	/**
	 * Falls back to CacheItem.empty() when no map is set.
	 */
	@Override
	public final CacheItem getItem(String key)
    {
   		if (currentCache != null)
         {
		      return currentCache.getItem(key);
		   }
		   return CacheItem.empty();
	}
   /**
    * The queries below answer false or an empty string when no map is set.
    */
   @Override
   public final boolean hasItem(String key)
   {
   		if (currentCache != null)
         {
		      return currentCache.contains(key);
		   }
		   return false;
	}
   @Override
   public final boolean isItemCached(String key)
    {
   		if (currentCache != null)
         {
		      return currentCache.isCached(key);
		   }
		   return false;
   }
   @Override
	public final String getItemPath(String key)
    {
   		if (currentCache != null)
         {
		      return currentCache.getPath(key);
		   }
		   return "";
   }
   @Override
  public final String getItemFileName(String key)
  {
		if (currentCache != null)
      {
		   return currentCache.getFileName(key);
		}
		   return "";
   }
	public final String getCacheDirectory()
    {
   		if (currentCache != null)
         {
		      return currentCache.getDirectory();
		   }
		   return "";
   }
   public final void setItemRetained(String key, boolean retained)
   {
		if (currentCache != null)
      {
		    currentCache.setRetained(key,retained);
		}
	}

	/**
	 * Every broadcast below carries CATEGORY_DEFAULT; an intent filter matches only if it lists
	 * every category of the intent, so listeners must include that category.
	 */
	private void broadcastAlreadyInCache(String from, String toPath)
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FROM_URI",from);
		intent.putExtra("com.quavebex.walaupunjarak.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String from, String toPath)
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FROM_URI",from);
		intent.putExtra("com.quavebex.walaupunjarak.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String from, String toPath)
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FROM_URI",from);
		intent.putExtra("com.quavebex.walaupunjarak.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * A generic error with an empty FILE extra and no ERROR_MESSAGE, for failures that have no key
	 * or text to report.
	 */
	final void broadcastError()
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FILE","");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String file, String message)
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FILE",file);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName)
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FILENAME",fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName)
   {
		Intent intent = new Intent();
		intent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.walaupunjarak.extra.FILENAME",fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

   /**
    * Each bind gets a new binder wrapping this service.
    */
   @Override
	public IBinder onBind(Intent intent)
   {
		return new AudioCacheBinder<>(this);
	}
	/**
	 * Each receiver is created and registered only if absent, and registering the saver and loader
	 * receivers clears their busy names so no stale name blocks a new save or load.
	 */
	@Override
	public void onCreate()
   {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on; the id audio_cache is the one the
		// notification builder uses.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
      {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
			   NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
      }
		// A missing map or the shared EMPTY map is replaced by a private one, so the listeners
		// attached next are not set on the shared EMPTY instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      {
			currentCache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
		}
    // From here on every status change of the current map reaches statusForwarder.
    currentCache.statusListener = statusForwarder;

   // listen for downloads, to update progress
			if (this.downloaderReceiver == null)
         {

				// Downloader events carry the cache file name they were started for, which the
				// receiver uses to route them.
				IntentFilter filter = new IntentFilter("com.quavebex.walaupunjarak.FileDownloader.broadcast.DOWNLOADED");
				filter.addAction("com.quavebex.walaupunjarak.FileDownloader.broadcast.DOWNLOADING");
				filter.addAction("com.quavebex.walaupunjarak.FileDownloader.broadcast.PROGRESS");
				filter.addAction("com.quavebex.walaupunjarak.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.quavebex.walaupunjarak.FileDownloader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				this.downloaderReceiver = new FileDownloaderReceiver();
				if (this.downloaderReceiver != null)
            {
					this.localBroadcastManager.registerReceiver(this.downloaderReceiver,filter);
				}
			}
			if (this.saverReceiver == null)
         {
				IntentFilter saveFilter = new IntentFilter("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.SAVED");
				saveFilter.addAction("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.CANCELLED");
				saveFilter.addAction("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.ERROR");
				saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
				this.saverReceiver = new AudioCacheSaverReceiver();
				if (this.saverReceiver != null)
            {
					this.localBroadcastManager.registerReceiver(this.saverReceiver,saveFilter);
					this.savingFile = ""; //clear saving flag
				}
			}
			if (this.loaderReceiver == null)
         {
				IntentFilter loadFilter = new IntentFilter("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.LOADED");
				loadFilter.addAction("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				loadFilter.addAction("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.CANCELLED");
				loadFilter.addAction("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.ERROR");
				loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
				this.loaderReceiver = new AudioCacheLoaderReceiver();
				if (this.loaderReceiver != null)
            {
					this.localBroadcastManager.registerReceiver(this.loaderReceiver,loadFilter);
					this.loadingFile = ""; //clear loading flag
				}
			}
			if (this.updaterReceiver == null)
         {
				IntentFilter updateFilter = new IntentFilter("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.SAVED");
				updateFilter.addAction("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.CANCELLED");
				updateFilter.addAction("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.ERROR");
				updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
		      this.updaterReceiver = new AudioCacheUpdaterReceiver();
		      if (this.updaterReceiver != null)
            {
			       this.localBroadcastManager.registerReceiver(this.updaterReceiver,updateFilter);
		      }
			}
		}

		/**
		 * Receivers are unregistered first, then unsaved changes are saved while currentCache is
		 * still set, since saveIfChanged reads it; only then are the listeners detached, so the
		 * map, which may stay in the static registry, no longer calls back into this service.
		 */
		@Override
		public void onDestroy() {
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
				this.downloaderReceiver = null;
			}
			if (this.saverReceiver != null) {
				this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
				this.saverReceiver = null;
				this.savingFile = ""; //clear saving flag
			}
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
				this.loaderReceiver = null;
				this.loadingFile = ""; //clear loading flag
			}
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
				this.updaterReceiver = null;
			}

		saveIfChanged();

	      if (currentCache != null)
         {
	         currentCache.statusListener = null;
		      currentCache.deleteListener = null;
      }
		currentCache = null;

		super.onDestroy();
	}

		@Override
		public void onLowMemory() {
			super.onLowMemory();
		}

		@Override
		public void onTaskRemoved(Intent rootIntent) {
			super.onTaskRemoved(rootIntent);
		}

		/**
		 * Dispatches on the intent action and ignores unknown actions; START does nothing beyond
		 * having the service running. START_NOT_STICKY means the system does not recreate the
		 * service after killing it.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			String task = intent.getAction();
			if (task.equals("com.quavebex.walaupunjarak.AudioCache.action.START")) {
			} else if (task.equals("com.quavebex.walaupunjarak.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				// An empty or missing FILENAME falls back to the current file; ONLY_IF_CHANGED
				// makes the save depend on hasChangedSinceSave.
				if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
					fileName = this.currentFile;
				}
				boolean conditional = intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.ONLY_IF_CHANGED",false);
				if (!conditional || hasChangedSinceSave()) {
					saveCache(fileName);
				}
         } else if (task.equals("com.quavebex.walaupunjarak.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
					fileName = this.currentFile;
				}
				// Another file becomes the current cache; the current file is reloaded.
				if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
					switchCache(fileName,false);
				}
				// The load starts even for the current file unless it is already loading; when
				// switchCache has just started a load for a new name, this second call is stopped
				// by the loadingFile check.
				loadCache(fileName);
			} else if (task.equals("com.quavebex.walaupunjarak.AudioCache.action.SET_ITEM")) {
				// STATUS must be the exact name of a CacheItem.Status constant, as Enum.valueOf
				// throws for any other string or for null.
				setItemStatus(intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI")
				    ,CacheItem.Status.valueOf(intent.getStringExtra("com.quavebex.walaupunjarak.extra.STATUS")));
			} else if (task.equals("com.quavebex.walaupunjarak.AudioCache.action.DOWNLOAD")) {
				downloadAudio(intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI")
				    ,intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.OVERWRITE",false)
				    ,intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY",false)
				    ,(PendingIntent)intent.getParcelableExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY_INTENT")
				    );
			} else if (task.equals("com.quavebex.walaupunjarak.AudioCache.action.DELETE")) {
				deleteAudio(intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI"));
			}
			return START_NOT_STICKY;
		}

		/**
		 * Returning true asks the system to call onRebind when clients bind again.
		 */
		@Override
		public boolean onUnbind(Intent intent) {
			// All clients have unbound with unbindService()
			return true;
		}

	/**
	 * Keeps the text after the last '/', or after the last '\' when there is no '/':
	 * '/data/a/song.mp3' gives 'song.mp3', 'dir\b.mp3' gives 'b.mp3', and 'plain' stays 'plain';
	 * null gives an empty string.
	 */
	private static String fileNameOf(String fullPath)
   {
		if (fullPath == null) return "";
		int pos = fullPath.lastIndexOf('/');
		if (pos < 0) {
			pos = fullPath.lastIndexOf('\\');
		}
		String fileName = ((pos >= 0) ? fullPath.substring(pos + 1) : fullPath);
		return fileName;
	}

	/**
	 * Handles downloader events when they were started for the current file or their key is in the
	 * current map. The pending set and activeDownloads are released only for current-file events
	 * or keys that are still pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
   {
		@Override
		public void onReceive(Context context, Intent intent)
      {
			String action = intent.getAction();
		// The cache file the download was started for; matchesCurrentFile is false for a missing
		// name or for a file that was current before a switch.
		String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.AUDIO_CACHE_FILENAME");
      boolean matchesCurrentFile = (fileName != null && fileName.equals(currentFile));
		if ("com.quavebex.walaupunjarak.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
		      String from = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI");
				if (from != null && from.length() > 0)
            {
               if (matchesCurrentFile || AudioCacheService.this.currentCache.contains(from))
               {

			         String toPath = intent.getStringExtra("com.quavebex.walaupunjarak.extra.TO_PATH");
		            // Marks the entry DOWNLOADING and pending, then re-announces the event as an
		            // AudioCache broadcast with the same URI and path.
		            currentCache.setStatus(from,CacheItem.Status.DOWNLOADING);
		            addPending(from);
					Intent downloadingIntent = new Intent();
				   downloadingIntent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.DOWNLOADING");
				   downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   downloadingIntent.putExtra("com.quavebex.walaupunjarak.extra.FROM_URI",from);
				   downloadingIntent.putExtra("com.quavebex.walaupunjarak.extra.TO_PATH",toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			}
			if ("com.quavebex.walaupunjarak.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
				String from = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI");
				if (from != null && from.length() > 0)
            {
               if (matchesCurrentFile || AudioCacheService.this.currentCache.contains(from))
               {

				      String toPath = intent.getStringExtra("com.quavebex.walaupunjarak.extra.TO_PATH");
		            // A finished download is marked retained and DOWNLOADED; with AUTOPLAY the
		            // supplied pending intent is sent, and a cancelled pending intent is ignored.
		            currentCache.setRetained(from,true);
		            currentCache.setStatus(from,CacheItem.Status.DOWNLOADED);
					if (intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY",false))
               {
						PendingIntent playNext = intent.getParcelableExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY_INTENT");
						if (playNext != null)
                  {
							try
                  {
							   playNext.send();
							} catch (PendingIntent.CanceledException ignore)
                  {
							}
						}
					}
               // Read before removePending, which would otherwise make isPending false and skip
               // the release.
               boolean release = matchesCurrentFile || isPending(from);
               removePending(from);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.quavebex.walaupunjarak.extra.FROM_URI",from);
					downloadedIntent.putExtra("com.quavebex.walaupunjarak.extra.TO_PATH",toPath);
					localBroadcastManager.sendBroadcast(downloadedIntent);

               //release
               if (release)
               {
						onDownloadFinished();
					}
				}
            // A result for another cache file goes to the updater to be recorded in that file,
            // whether or not the current map knew the key; the updater's result releases the
            // download only if it is still pending, which it is not when it was released above.
            if (!matchesCurrentFile)
            {
		         String toPath = intent.getStringExtra("com.quavebex.walaupunjarak.extra.TO_PATH");
	            startUpdater(fileName, from, toPath, intent);
	         }
			}
		}
			else if ("com.quavebex.walaupunjarak.FileDownloader.broadcast.PROGRESS".equals(action))
         {
				String from = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI");
				if (from != null && from.length() > 0)
            {
               if (matchesCurrentFile || currentCache.contains(from))
               {
				      long current = intent.getLongExtra("com.quavebex.walaupunjarak.extra.PROGRESS_BYTES",0);
				      long total = intent.getLongExtra("com.quavebex.walaupunjarak.extra.TOTAL_BYTES",0);
				      String toPath = intent.getStringExtra("com.quavebex.walaupunjarak.extra.TO_PATH");
				      // Only the file name part of the target path is shown as the notification
				      // text.
				      String fileTitle = (toPath != null) ? fileNameOf(toPath) : "";
				      // Byte counts are cast to int for the progress bar; notifying under the
				      // foreground notification's id replaces that notification in place.
				      Notification notif = getNotificationBuilder()
						 .setContentText(fileTitle)
						 .setProgress((int) total, (int) current, false)
						 .build();
						notificationManager.notify(
                     R.id.audio_download_notification,
                     notif);
				}
            }
			}
			else if ("com.quavebex.walaupunjarak.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (matchesCurrentFile ||
					    currentCache.contains(from)) {
						// Cancelled and failed downloads keep their status on the entry and
						// release the foreground count under the same rule as DOWNLOADED.
						currentCache.setStatus(from,CacheItem.Status.CANCELLED);
						if (matchesCurrentFile ||
						    isPending(from)) {
							removePending(from);
							onDownloadFinished();
						}
					}
				}
			}
			else if ("com.quavebex.walaupunjarak.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (matchesCurrentFile ||
					    currentCache.contains(from)) {
                  // A non-empty ERROR_MESSAGE is passed on with the key; without one only the
                  // generic error is sent.
                  currentCache.setStatus(from,CacheItem.Status.ERROR);
                  String message = intent.getStringExtra("com.quavebex.walaupunjarak.extra.ERROR_MESSAGE");
                  if (message != null && message.length() > 0) {
                    broadcastErrorMessage(from, message);
                  }
                  else
                  {
                     broadcastError();
                  }

						if (matchesCurrentFile ||
						    isPending(from)) {
							removePending(from);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}
	/**
	 * Handles saver results only for the name in savingFile, so a late result from an earlier save
	 * is ignored. Each outcome clears savingFile and then starts any queued load; only SAVED moves
	 * lastSavedTime, so after a cancel or error the changes still count as unsaved and the next
	 * saveIfChanged saves again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// The time the save started, so a change made while it ran is saved again.
					lastSavedTime = intent.getLongExtra("com.quavebex.walaupunjarak.extra.TIMESTAMP",0);
					//broadcast event
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.quavebex.walaupunjarak.AudioCache.broadcast.SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.quavebex.walaupunjarak.extra.FILENAME",fileName);
					localBroadcastManager.sendBroadcast(savedBroadcast);
					savingFile = ""; //clear saving flag

	               //process queued request
	               if (queuedLoadFile != null && queuedLoadFile.length() > 0)
	               {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = ""; //clear saving flag

	               //process queued request
	               if (queuedLoadFile != null && queuedLoadFile.length() > 0)
	               {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = ""; //clear saving flag

	               //process queued request
	               if (queuedLoadFile != null && queuedLoadFile.length() > 0)
	               {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results: MERGE_AND_DELETE loads fold another file into the current one, and
	 * plain loads are applied only for the current file. Cancel, not-found and error reports act
	 * only for the name in loadingFile, apart from the merge cases.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
		@Override
		public void onReceive(Context context, Intent intent)
      {
			String action = intent.getAction();
			if ("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
            {
					boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.MERGE_AND_DELETE",false);
					if (mergeAndDelete)
               {
						// After a successful merge the cache counts as changed, so the merged
						// entries are written by the next conditional save.
						if (mergeCache(fileName))
                  {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);

	                  }
	               }
               else if (fileName.equals(currentFile))
               {
	                  // Plain loads are applied only while they are still for the current file, so
	                  // a load that finishes after a switch is dropped; its loading flag is cleared
	                  // below.
	                  switchCache(fileName,true);
                  // A completed load of the queued name leaves nothing queued.
                  if (fileName.equals(queuedLoadFile))
                  {
						   queuedLoadFile = "";
					   }
                  // The applied load counts as a change, so the next saveIfChanged writes the
                  // merged map back to its file.
                  lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
	                  loadingFile = ""; //clear loading flag
	               }
               else if (fileName.equals(loadingFile))
               {
	                  loadingFile = ""; //clear loading flag
	               }
				}
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
            {
					broadcastCancelled(fileName);
	               loadingFile = ""; //clear loading flag
				}
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.MERGE_AND_DELETE", false);
            // For a merge load a missing file is only recorded in preferences, with no error
            // broadcast; a plain load of the file being loaded reports a generic error.
            if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
            else if (fileName != null && fileName.equals(loadingFile))
            {
					broadcastError();
					loadingFile = ""; //clear loading flag
				}
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
				String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.MERGE_AND_DELETE",false);
				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile))
            {
					broadcastError();
					loadingFile = ""; //clear loading flag
	            }
			}
		}
	}

	/**
	 * Handles results of the updater started for downloads of other cache files; the key is the
	 * downloaded URI, and a key still pending is removed and its foreground count released here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
		@Override
		public void onReceive(Context context, Intent intent)
      {
			String action = intent.getAction();
			if ("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
				String key = intent.getStringExtra("com.quavebex.walaupunjarak.extra.KEY");
				if (key != null && key.length() > 0)
            {
						String path = intent.getStringExtra("com.quavebex.walaupunjarak.extra.PATH");
				      // As in FileDownloaderReceiver, AUTOPLAY sends the supplied pending intent
				      // and a cancelled one is ignored.
				      if (intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY",false))
               {
						PendingIntent playNext = intent.getParcelableExtra("com.quavebex.walaupunjarak.extra.AUTOPLAY_INTENT");
						if (playNext != null)
                  {
							try
                  {
							    playNext.send();
							} catch (PendingIntent.CanceledException ignore)
                  {
							}
						}
					}
                     // A key no longer pending was already released by FileDownloaderReceiver, so
                     // only the DOWNLOADED broadcast is sent.
                     boolean release = isPending(key);
				         if (release)
                  {
                     removePending(key);
                     	broadcastDownloaded(key,path);
			            onDownloadFinished();
				         }
                  else
                  {
                     	broadcastDownloaded(key,path);
                  }
               }
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
				String key = intent.getStringExtra("com.quavebex.walaupunjarak.extra.KEY");
				if (key != null && key.length() > 0)
            {
                  // Cancel and error only release a pending key; no broadcast is sent for either.
                  boolean release = isPending(key);
				         if (release)
                  {
                     removePending(key);
			         onDownloadFinished();
				      }
            }
			}
			else if ("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
				String key = intent.getStringExtra("com.quavebex.walaupunjarak.extra.KEY");
				if (key != null && key.length() > 0)
            {
                  boolean release = isPending(key);
				         if (release)
                  {
                     removePending(key);
			         onDownloadFinished();
				      }
            }
			}
		}
	}
}
