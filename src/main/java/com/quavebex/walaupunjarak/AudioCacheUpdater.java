/*
 * Each start goes to the foreground, updates one key in the named cache file, writes that file
 * back and sends one local broadcast. A map registered with AudioCacheService is changed in place;
 * otherwise a copy read from disk is used for this update and then dropped.
 */
package com.quavebex.walaupunjarak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records a finished download in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, then broadcasts SAVED with the extras it was started with, or
 * ERROR when that file can't be read or written.
 */
public class AudioCacheUpdater extends Service
{
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      AudioCacheSaver.showForeground(this);
      String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.quavebex.walaupunjarak.extra.KEY");
      Intent result = new Intent("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.SAVED");
      // The reply carries every extra of the start intent, including KEY, PATH and the file name.
      result.putExtras(intent);
      try
      {
         AudioCacheMap cache = AudioCacheService.findCache(fileName);
         if (cache == null)
         {
            // A missing or unreadable file throws IOException here, so nothing is written and
            // ERROR goes out.
            cache = AudioCacheLoader.read(this, fileName);
         }
         cache.setPath(key, intent.getStringExtra("com.quavebex.walaupunjarak.extra.PATH"));
         cache.setRetained(key, true);
         // Status is set last so that a status listener, which only a registered map may have,
         // sees path and retained already set.
         cache.setStatus(key, CacheItem.Status.DOWNLOADED);
         AudioCacheSaver.write(this, fileName, cache);
      }
      catch (IOException e)
      {
         result.setAction("com.quavebex.walaupunjarak.AudioCacheUpdater.broadcast.ERROR");
      }
      result.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
      stopSelf(startId);
      return START_NOT_STICKY;
   }
   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
}
