/*
 * Wraps an access-ordered LinkedHashMap, so every get or put counts as a use. Each insert past
 * maxSize evicts the eldest entry, deletes its file and reports the result to deleteListener. The
 * setters create missing items through item(key), while getItem, getPath and isCached never add
 * one. Only setStatus notifies statusListener; both listeners are package-visible fields that can
 * be swapped at any time.
 */
package com.quavebex.walaupunjarak;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the audio URI), created on first use. It holds at most its size in
 * items: beyond that the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap
{
   public interface DeleteListener
   {
      void onDeleteResult(String fileName, String filePath, boolean isSuccess);
   }

   /**
    * With size 0, every insert evicts itself at once. item(key) puts a new item with an empty
    * path, so it is dropped without a file delete or report, and setters on EMPTY change a
    * detached item.
    */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   StatusListener statusListener;
   DeleteListener deleteListener;
   /**
    * In access order, eldest first; the saver and loader read and fill it in that order.
    */
   final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
   {
      this.deleteListener = deleteListener;
      this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
      {
         @Override
         protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
         {
            // Runs after each insert, so one new key past the limit drops exactly one entry. For
            // example, with maxSize 2 the third key removes the item least recently read or
            // written.
            if (size() <= maxSize)
            {
               return false;
            }
            String path = eldest.getValue().path;
            if (path.length() > 0)
            {
               File file = new File(path);
               // A file that is already gone counts as success; a non-empty directory can't be
               // deleted and reports false. The entry is removed whatever the result.
               boolean isSuccess = file.delete() || !file.exists();
               if (AudioCacheMap.this.deleteListener != null)
               {
                  AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, isSuccess);
               }
            }
            return true;
         }
      };
   }

   /**
    * The get also moves an existing item to the newest end.
    */
   private CacheItem item(String key)
   {
      CacheItem item = items.get(key);
      if (item == null)
      {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }
   /**
    * Puts the other map's items into this one; theirs replace items of the same key.
    */
   public void mergeFrom(AudioCacheMap other)
   {
      // putAll inserts in other's order, eldest first, and may evict this map's eldest items and
      // their files. Afterwards both maps hold the same CacheItem objects.
      items.putAll(other.items);
   }
   public void setProgress(String key, int progress)
   {
      item(key).progress = progress;
   }
   public void setStatus(String key, CacheItem.Status status)
   {
      item(key).status = status;
      if (statusListener != null)
      {
         statusListener.onStatusChanged(key, status);
      }
   }
   public void setStatusWithProgress(String key, int progress, CacheItem.Status status)
   {
      item(key).progress = progress;
      setStatus(key, status);
   }
   public void setPath(String key, String path)
   {
      item(key).path = path;
   }
   public void setRetained(String key, boolean retained)
   {
      item(key).retained = retained;
   }
   /**
    * A path in getDirectory() named after the key's last path segment.
    */
   public String createPath(String key)
   {
      return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
   }
   public String getPath(String key)
   {
      return getItem(key).path;
   }
   public String getFileName(String key)
   {
      return new File(getPath(key)).getName();
   }
   public String getDirectory()
   {
      return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
   }
   /**
    * The item of that key, or an empty one that the map doesn't hold.
    */
   public CacheItem getItem(String key)
   {
      CacheItem item = items.get(key);
      return (item != null ? item : CacheItem.empty());
   }
   public boolean contains(String key)
   {
      return items.containsKey(key);
   }
   public boolean isCached(String key)
   {
      return getItem(key).retained;
   }
}
