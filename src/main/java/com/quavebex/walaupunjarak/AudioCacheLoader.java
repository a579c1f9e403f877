/*
 * Each start reads the private file through read, registers the result with AudioCacheService, and
 * reports with one local broadcast before stopping that start. read is also used by
 * AudioCacheUpdater and the tests, and it must read fields in exactly the order
 * AudioCacheSaver.write writes them.
 */
package com.quavebex.walaupunjarak;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache registered under that name, then broadcasts
 * LOADED, or FILE_NOT_FOUND, or ERROR when it can't be read; each with FILENAME and the
 * MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends Service
{
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String fileName = intent.getStringExtra("com.quavebex.walaupunjarak.extra.FILENAME");
      Intent result = new Intent("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.LOADED");
      try
      {
         // Registration happens only when read returns; on either exception nothing is registered
         // and only the broadcast action changes.
         AudioCacheService.registerCache(fileName, read(this, fileName));
      }
      catch (FileNotFoundException e)
      {
         // FileNotFoundException extends IOException, so its catch must come first; a missing file
         // reports FILE_NOT_FOUND, and any other read failure, such as a truncated file, reports
         // ERROR.
         result.setAction("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      }
      catch (IOException e)
      {
         result.setAction("com.quavebex.walaupunjarak.AudioCacheLoader.broadcast.ERROR");
      }
      // Receivers must list CATEGORY_DEFAULT in their filter to match, since the intent carries
      // it.
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.quavebex.walaupunjarak.extra.FILENAME", fileName);
      result.putExtra("com.quavebex.walaupunjarak.extra.MERGE_AND_DELETE",
         intent.getBooleanExtra("com.quavebex.walaupunjarak.extra.MERGE_AND_DELETE", false));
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
    * Reads what AudioCacheSaver.write wrote.
    */
   static AudioCacheMap read(Context context, String fileName) throws IOException
   {
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
      try
      {
         AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
         // Keys are put eldest first, as they were written, which rebuilds the access order. A
         // file holding more items than the default size loses its eldest items while being read,
         // and their files are deleted with no listener told.
         for (int count = in.readInt(); count > 0; count--)
         {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.retained = in.readBoolean();
            cache.items.put(key, item);
         }
         return cache;
      }
      finally
      {
         in.close();
      }
   }
}
