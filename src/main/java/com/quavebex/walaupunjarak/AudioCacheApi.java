/*
 * Key lookups that AudioCacheService implements, so a bound client can hold the service as this
 * type.
 */
package com.quavebex.walaupunjarak;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi
{
   CacheItem getItem(String key);
   boolean hasItem(String key);
   boolean isItemCached(String key);
   String getItemPath(String key);
   String getItemFileName(String key);
}
