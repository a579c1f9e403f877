/*
 * One static check of the external storage state.
 */
package com.quavebex.walaupunjarak;

import android.os.Environment;

public class StorageUtils
{
   /**
    * True when external storage, where the cache folder lies, is mounted.
    */
   public static boolean isAvailable()
   {
      // A read-only mount counts as unavailable.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
}
