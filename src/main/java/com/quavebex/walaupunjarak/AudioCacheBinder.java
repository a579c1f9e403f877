/*
 * AudioCacheService.onBind returns one; the client casts it and calls getService to reach the
 * service directly.
 */
package com.quavebex.walaupunjarak;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service it was made with.
 */
public class AudioCacheBinder<T> extends Binder
{
   private final T service;

   public AudioCacheBinder(T service)
   {
      this.service = service;
   }
   public T getService()
   {
      return this.service;
   }
}
