/*
 * A plain holder that AudioCacheMap mutates and that AudioCacheSaver and AudioCacheLoader write
 * and read field by field.
 */
package com.quavebex.walaupunjarak;

/**
 * One cached audio file: its status, download progress, file path and whether it is kept on disk.
 */
public class CacheItem
{
   public enum Status
   {
      QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
   }

   public Status status = Status.READY;
   public int progress;
   /**
    * An empty path means no file, so eviction deletes nothing.
    */
   public String path = "";
   public boolean retained;

   /**
    * A new item that nothing holds, for unknown keys.
    */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
