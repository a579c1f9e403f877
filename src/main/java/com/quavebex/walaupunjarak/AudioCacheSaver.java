/*
 * Each start goes to the foreground first, looks up the in-memory cache through
 * AudioCacheService.findCache, writes it with write and sends one local broadcast before stopping
 * that start. write is shared with AudioCacheUpdater and the tests, and AudioCacheLoader.read
 * expects its exact field order.
 */
package com.quavebex.walaupunjarak;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache registered under FILENAME to the app's file of that name, then broadcasts
 * SAVED, or ERROR when writing fails, or CANCELLED when no cache is registered under it; each
 * with FILENAME and the TIMESTAMP it was started with.
 */
public class AudioCacheSaver extends Service
{
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      showForeground(this);
      String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
      AudioCacheMap cache = AudioCacheService.findCache(fileName);
      Intent result = new Intent("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.SAVED");
      // A name with no registered cache writes nothing, so an existing file of that name stays as
      // it was.
      if (cache == null)
      {
         result.setAction("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.CANCELLED");
      }
      else
      {
         try
         {
            write(this, fileName, cache);
         }
         catch (IOException e)
         {
            result.setAction("com.quavebex.walaupunjarak.AudioCacheSaver.broadcast.ERROR");
         }
      }
      // Receivers must list CATEGORY_DEFAULT to match.
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.quavebex.walaupunjarak.extra.FILENAME", fileName);
      // TIMESTAMP is only echoed back, and is 0 when the start intent had none.
      result.putExtra("com.quavebex.walaupunjarak.extra.TIMESTAMP",
         intent.getLongExtra("com.quavebex.walaupunjarak.extra.TIMESTAMP", 0));
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
      stopSelf(startId);
      return START_NOT_STICKY;
   }
   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }

   /**
    * Started with startForegroundService, the saver and the updater must go to the foreground; the
    * id is their own, so the download notification of AudioCacheService stays.
    */
   static void showForeground(Service service)
   {
      service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_sys_download_done)
         .setOngoing(true)
         .build());
   }
   /**
    * One int count, then per item, eldest first: key, status name, progress, path, retained.
    */
   static void write(Context context, String fileName, AudioCacheMap cache) throws IOException
   {
      // MODE_PRIVATE replaces any earlier content of the file.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
         context.openFileOutput(fileName, Context.MODE_PRIVATE)));
      try
      {
         // Iterating entrySet doesn't count as access, so saving leaves the eviction order
         // unchanged.
         out.writeInt(cache.items.size());
         for (Map.Entry<String, CacheItem> entry : cache.items.entrySet())
         {
            CacheItem item = entry.getValue();
            // writeUTF stores a two-byte length first and throws UTFDataFormatException, an
            // IOException, for strings over 65535 encoded bytes; that failure surfaces as ERROR.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.retained);
         }
      }
      finally
      {
         // close flushes the buffer, and it runs even after a failed write.
         out.close();
      }
   }
}
