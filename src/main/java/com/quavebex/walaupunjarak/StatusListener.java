/*
 * AudioCacheMap.setStatus calls it after storing each key's new status.
 */
package com.quavebex.walaupunjarak;

public interface StatusListener
{
   void onStatusChanged(String key, CacheItem.Status status);
}
