/*
 * Runs one delete on a background thread and hands the result to the Callback on the main thread.
 */
package com.quavebex.walaupunjarak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on it whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface Callback
   {
      void onResult(boolean result);
   }

   private final Callback callback;

   public FileDeleteTask(Callback callback)
   {
      this.callback = callback;
   }
   @Override
   protected Boolean doInBackground(String... paths)
   {
      // Only the first path is used; the result is false for a missing file or a non-empty
      // directory.
      return new File(paths[0]).delete();
   }
   @Override
   protected void onPostExecute(Boolean result)
   {
      this.callback.onResult(result);
   }
}
