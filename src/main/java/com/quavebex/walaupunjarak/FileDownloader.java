/*
 * Each intent is handled on the IntentService worker thread: open the connection, reject error
 * codes and unwanted content types, copy the body in 64 KiB chunks, then report. Every event is
 * built by event, which copies the start intent's extras, so each event carries FROM_URI and the
 * other extras of its request.
 */
package com.quavebex.walaupunjarak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time off the main thread. Broadcasts
 * DOWNLOADING, PROGRESS while it writes, then DOWNLOADED, or ERROR with ERROR_MESSAGE after which
 * no partial file is left; each carries the extras it was started with.
 */
public class FileDownloader extends IntentService
{
   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      File toFile = new File(intent.getStringExtra("com.quavebex.walaupunjarak.extra.TO_PATH"));
      LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
      // DOWNLOADING goes out before any network work, even for a request that then fails.
      broadcasts.sendBroadcast(event("DOWNLOADING", intent));
      HttpURLConnection connection = null;
      try
      {
         connection = (HttpURLConnection) new URL(intent.getStringExtra("com.quavebex.walaupunjarak.extra.FROM_URI")).openConnection();
         connection.setRequestProperty("Accept", intent.getStringExtra("com.quavebex.walaupunjarak.extra.ACCEPT_HEADER"));
         // getResponseCode sends the request; any 4xx or 5xx code, such as 404, becomes an
         // IOException carrying the code and message.
         if (connection.getResponseCode() >= 400)
         {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
         }
         // Parameters are cut off, so "text/html; charset=utf-8" is compared as "text/html"; a
         // missing header becomes the string "null".
         String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
         ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.quavebex.walaupunjarak.extra.UNACCEPTABLE_MIME_TYPES");
         if (unacceptables != null && unacceptables.contains(mimeType))
         {
            throw new IOException("Unacceptable content type " + mimeType);
         }
         // The value is -1 when the server sends no length, and that -1 is then passed on as
         // TOTAL_BYTES.
         long total = connection.getContentLengthLong();
         long written = 0;
         InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(toFile);
         try
         {
            byte[] buffer = new byte[65536];
            // read returns -1 at the end. There is one PROGRESS per chunk, so a 150012-byte body
            // brings at least three.
            for (int count; (count = in.read(buffer)) > 0; )
            {
               out.write(buffer, 0, count);
               written += count;
               broadcasts.sendBroadcast(event("PROGRESS", intent)
                  .putExtra("com.quavebex.walaupunjarak.extra.PROGRESS_BYTES", written)
                  .putExtra("com.quavebex.walaupunjarak.extra.TOTAL_BYTES", total));
            }
         }
         finally
         {
            out.close();
            in.close();
         }
         broadcasts.sendBroadcast(event("DOWNLOADED", intent));
      }
      catch (IOException e)
      {
         // This also covers failures before the file was opened; the result of delete is ignored.
         toFile.delete();
         broadcasts.sendBroadcast(event("ERROR", intent)
            .putExtra("com.quavebex.walaupunjarak.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
      }
      finally
      {
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }
   private static Intent event(String name, Intent source)
   {
      Intent intent = new Intent("com.quavebex.walaupunjarak.FileDownloader.broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent.putExtras(source);
   }
}
