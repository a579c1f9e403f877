/*
 * setUp serves generated audio and error pages over HTTP, starts AudioCacheService and records the
 * local broadcasts it sends. Tests drive the service with send, which calls onStartCommand on that
 * one instance. They then call await, which delivers queued broadcasts and runs every service the
 * app started meanwhile until a condition holds. Asserts read the recorded broadcasts through
 * sent, along with the service's items and the files on disk.
 */
package com.quavebex.walaupunjarak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs AudioCacheService as Android would, then each service it starts from the intent it sent,
 * against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
   private static final String PREFIX = "com.quavebex.walaupunjarak.";
   /**
    * Every recorded broadcast, in delivery order; sent filters it.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   /**
    * A snapshot of the download notification at each PROGRESS, checked in the download test.
    */
   private final List<Notification> progressShown = new ArrayList<>();
   private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
   private final BroadcastReceiver recorder = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         broadcasts.add(intent);
         if (intent.getAction().endsWith("PROGRESS"))
         {
            progressShown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
         }
      }
   };
   private Application app;
   private NotificationManager notifications;
   private HttpServer server;
   private AudioCacheService service;

   @Before
   public void setUp() throws Exception
   {
      app = RuntimeEnvironment.getApplication();
      notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // External storage is mounted, so StorageUtils.isAvailable holds during the tests.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Port 0 lets the system choose a free port, which uri reads back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         // Paths containing page get HTML as text/html with a charset, and the rest get audio/mpeg
         // bytes; paths containing missing are answered 404, with the body sent anyway.
         boolean html = path.contains("page");
         byte[] body = html ? "<html></html>".getBytes() : audio(path);
         exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
         exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      server.start();
      // START arrives with startId 1; this instance is the one send drives later.
      service = start(AudioCacheService.class, command("START"));
      // After the service's receivers, so a PROGRESS reaches this one once the service has shown it.
      IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
      for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
         "DELETED", "ERROR", "LOADED", "SAVED"})
      {
         filter.addAction(PREFIX + "AudioCache.broadcast." + event);
      }
      // Every broadcast of these services carries CATEGORY_DEFAULT, which the filter must list to
      // match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
   }

   @After
   public void tearDown()
   {
      for (ServiceController<? extends Service> controller : controllers)
      {
         controller.destroy();
      }
      LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
      server.stop(0);
   }

   private static byte[] audio(String path)
   {
      // The size is 150000 plus the path length, so each file differs in size and all exceed
      // FileDownloader's 65536-byte buffer; /audio/a.mp3 gives 150012 bytes.
      byte[] bytes = new byte[150000 + path.length()];
      for (int i = 0; i < bytes.length; i++)
      {
         // Bytes depend on the index and the path hash, so a file served for one path won't match
         // another path's expected content.
         bytes[i] = (byte) (i * 31 + path.hashCode());
      }
      return bytes;
   }

   private String uri(String name)
   {
      // The server sees the path /audio/<name>, which audio uses to build the expected bytes.
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
   }

   private static Intent command(String action)
   {
      return new Intent(PREFIX + "AudioCache.action." + action);
   }

   private <T extends Service> T start(Class<T> type, Intent intent)
   {
      ServiceController<T> controller = Robolectric.buildService(type, intent);
      controllers.add(controller);
      // Calls create, then onStartCommand with flags 0 and startId 1; get returns the service
      // instance.
      return controller.create().startCommand(0, 1).get();
   }

   private void send(Intent intent)
   {
      // Calls onStartCommand on the same instance with startId 2, then idles the main looper so
      // local broadcasts and posted work run.
      service.onStartCommand(intent, 0, 2);
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Delivers pending broadcasts and runs each service started meanwhile until the condition holds.
    */
   @SuppressWarnings("unchecked")
   private void await(Callable<Boolean> condition) throws Exception
   {
      // Polls every 5 ms for up to 10 s (10_000_000_000 ns) and fails with "timed out" once the
      // deadline passes.
      for (long end = System.nanoTime() + 10_000_000_000L; !condition.call(); Thread.sleep(5))
      {
         assertTrue("timed out", System.nanoTime() < end);
         shadowOf(Looper.getMainLooper()).idle();
         // Each intent the app started a service with is started here by its component's class
         // name, so those services run only while a test waits.
         for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
         {
            start((Class<Service>) Class.forName(started.getComponent().getClassName()), started);
         }
      }
   }

   private List<String> sent(String event, String extra)
   {
      List<String> values = new ArrayList<>();
      for (Intent intent : broadcasts)
      {
         // The dot matters: without it, LOADED would also match actions ending in DOWNLOADED.
         if (intent.getAction().endsWith("." + event))
         {
            // A matching broadcast without that extra adds null, which still counts toward sizes.
            values.add(intent.getStringExtra(PREFIX + "extra." + extra));
         }
      }
      return values;
   }

   private void download(String from) throws Exception
   {
      send(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", from));
      await(() -> sent("DOWNLOADED", "FROM_URI").contains(from));
   }

   private PendingIntent playNext()
   {
      // A broadcast PendingIntent with action play, passed as AUTOPLAY_INTENT; playNextSent checks
      // whether it was fired.
      return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
   }

   private boolean playNextSent()
   {
      for (Intent intent : shadowOf(app).getBroadcastIntents())
      {
         if ("play".equals(intent.getAction()))
         {
            return true;
         }
      }
      return false;
   }

   private void setItem(String key, CacheItem.Status status)
   {
      // SET_ITEM takes the key in FROM_URI and the status by name.
      send(command("SET_ITEM").putExtra(PREFIX + "extra.FROM_URI", key).putExtra(PREFIX + "extra.STATUS", status.name()));
   }

   private void loadCache(String fileName) throws Exception
   {
      // Counts LOADED plus ERROR broadcasts first, so the wait ends on the next of either, whether
      // or not earlier loads happened and even when this file is missing.
      int loaded = sent("LOADED", "FILENAME").size() + sent("ERROR", "FILE").size();
      send(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", fileName));
      await(() -> sent("LOADED", "FILENAME").size() + sent("ERROR", "FILE").size() > loaded);
   }

   @Test
   public void startCreatesChannelAndHearsTheDownloader()
   {
      assertNotNull(notifications.getNotificationChannel("audio_cache"));
      // Imitates FileDownloader's event directly. The asserts show the service applies it to its
      // map and re-sends it as its own DOWNLOADING with the same FROM_URI.
      Intent downloading = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra(PREFIX + "extra.FROM_URI", "k").putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "");
      LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("k").status);
      assertEquals(List.of("k"), sent("DOWNLOADING", "FROM_URI"));
   }

   @Test
   @SuppressWarnings("unchecked")
   public void boundClientGetsTheApi()
   {
      AudioCacheService bound = ((AudioCacheBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
      AudioCacheApi api = bound;
      // The item's path is set by the call itself, since the asserts below run without waiting.
      bound.download(uri("song.mp3"));
      bound.setItemRetained(uri("song.mp3"), true);
      bound.setItemStatusWithProgress("other", 40, CacheItem.Status.ERROR);
      assertTrue(api.hasItem(uri("song.mp3")));
      assertTrue(api.isItemCached(uri("song.mp3")));
      assertEquals(new File(bound.getCacheDirectory(), "song.mp3").getPath(), api.getItemPath(uri("song.mp3")));
      assertEquals("song.mp3", api.getItemFileName(uri("song.mp3")));
      // setItemStatusWithProgress creates the unknown key "other" with both values.
      assertEquals(40, api.getItem("other").progress);
      assertEquals(CacheItem.Status.ERROR, api.getItem("other").status);
      assertFalse(api.isItemCached("other"));
      assertFalse(api.hasItem("unknown"));
      // Path and file-name lookups of an unknown key return empty strings and, as the repeated
      // check shows, don't add the key.
      assertEquals("", api.getItemPath("unknown"));
      assertEquals("", api.getItemFileName("unknown"));
      assertFalse(api.hasItem("unknown"));
   }

   @Test
   public void downloadFetchesFilesNotifiesAndSavesAfterTheLast() throws Exception
   {
      // download.cache doesn't exist yet, so this load ends in ERROR; the later SAVED under that
      // name shows it still became the service's file.
      loadCache("download.cache");
      String a = uri("a.mp3"), b = uri("b.mp3");
      send(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", a)
         .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playNext()));
      send(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", b));
      // Right after the command, before anything else runs, the item is already QUEUED.
      assertEquals(CacheItem.Status.QUEUED, service.getItem(a).status);
      Notification foreground = shadowOf(service).getLastForegroundNotification();
      assertEquals("audio_cache", foreground.getChannelId());
      // One SAVED for two downloads: the save comes after the last one.
      await(() -> sent("DOWNLOADED", "FROM_URI").size() == 2 && sent("SAVED", "FILENAME").size() == 1);

      for (String from : new String[] {a, b})
      {
         assertArrayEquals(audio(android.net.Uri.parse(from).getPath()), Files.readAllBytes(new File(service.getItemPath(from)).toPath()));
         assertTrue(service.isItemCached(from));
      }
      // The path is the external storage directory plus audio_cache/ plus the URI's last segment.
      assertEquals(new File(Environment.getExternalStorageDirectory(), "audio_cache/a.mp3").getPath(), service.getItemPath(a));
      List<String> statuses = new ArrayList<>();
      for (Intent intent : broadcasts)
      {
         if (intent.getAction().endsWith("STATUS_CHANGE") && a.equals(intent.getStringExtra(PREFIX + "extra.FILE")))
         {
            statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
         }
      }
      // a's STATUS_CHANGE broadcasts are exactly QUEUED, DOWNLOADING, DOWNLOADED, with FILE
      // holding the key.
      assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
      // Downloads start one at a time, in request order.
      assertEquals(List.of(a, b), sent("DOWNLOADING", "FROM_URI"));
      Notification progress = progressShown.get(progressShown.size() - 1);
      // The last PROGRESS left the bar full, with its maximum above the 150000-byte minimum size.
      assertEquals(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX), progress.extras.getInt(Notification.EXTRA_PROGRESS));
      assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 150000);
      assertTrue(playNextSent());
      assertEquals(List.of("download.cache"), sent("SAVED", "FILENAME"));
      // The saved file, read back from disk, holds b as retained.
      assertTrue(AudioCacheLoader.read(app, "download.cache").isCached(b));

      // A retained key isn't downloaded again: the service sends ALREADY_IN_CACHE, starts no
      // service, and the foreground is already stopped.
      send(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", a));
      assertEquals(List.of(a), sent("ALREADY_IN_CACHE", "FROM_URI"));
      assertNull(shadowOf(app).getNextStartedService());
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void deleteRemovesTheFile() throws Exception
   {
      String a = uri("delete.mp3");
      download(a);
      File file = new File(service.getItemPath(a));
      send(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", a));
      await(() -> sent("DELETED", "FROM_URI").contains(a));
      assertFalse(file.exists());
      assertFalse(service.isItemCached(a));
   }

   @Test
   public void cacheSizeDropsTheLeastRecentlyUsedFile() throws Exception
   {
      String a = uri("old.mp3");
      download(a);
      File file = new File(service.getItemPath(a));
      // Adds as many new keys as the default size, so the map reaches one more than allowed and
      // drops a, the eldest; with size 3, key2's insert would evict it.
      for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
      {
         service.setItemProgress("key" + i, 0);
      }
      // Delivers the DELETED broadcast that the eviction caused.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(file.exists());
      assertFalse(service.hasItem(a));
      assertEquals(List.of(a), sent("DELETED", "FROM_URI"));
   }

   @Test
   public void downloadAndDeleteErrors() throws Exception
   {
      // missing.mp3 fails with HTTP 404; page.mp3 answers 200 with text/html, and the test expects
      // it to fail too.
      for (String from : new String[] {uri("missing.mp3"), uri("page.mp3")})
      {
         send(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", from));
         await(() -> sent("ERROR", "FILE").contains(from));
         assertEquals(CacheItem.Status.ERROR, service.getItem(from).status);
         // FileDownloader removed whatever it had written, so no file stays at the item's path.
         assertFalse(new File(service.getItemPath(from)).exists());
      }
      assertEquals(2, sent("ERROR", "ERROR_MESSAGE").size());
      assertTrue(shadowOf(service).isForegroundStopped());

      String kept = uri("kept.mp3");
      download(kept);
      File file = new File(service.getItemPath(kept));
      // Swapping the file for a non-empty directory of the same name makes the delete fail.
      assertTrue(file.delete() && new File(file, "inside").mkdirs());
      send(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", kept));
      await(() -> sent("ERROR", "FILE").contains(kept));
      // This is the third message, after the two download errors: the unable_to_delete_file string
      // with the path.
      assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), sent("ERROR", "ERROR_MESSAGE").get(2));
      // A failed delete leaves the item cached.
      assertTrue(service.isItemCached(kept));
   }

   @Test
   public void saveCacheWritesTheFileOnlyIfChanged() throws Exception
   {
      setItem("one", CacheItem.Status.READY);
      setItem("two", CacheItem.Status.ERROR);
      send(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "save.cache"));
      await(() -> sent("SAVED", "FILENAME").contains("save.cache"));
      AudioCacheMap saved = AudioCacheLoader.read(app, "save.cache");
      assertEquals(CacheItem.Status.ERROR, saved.getItem("two").status);
      // READY items are saved too, not only retained or failed ones.
      assertTrue(saved.contains("one"));

      // Nothing changed since the save, so with ONLY_IF_CHANGED no saver is started; the earlier
      // one was already taken off the queue by await.
      send(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "save.cache").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   @SuppressWarnings("unchecked")
   public void loadCacheMakesTheFileCurrent() throws Exception
   {
      AudioCacheMap cache = new AudioCacheMap(4, null);
      cache.setRetained("one", true);
      cache.setStatusWithProgress("two", 70, CacheItem.Status.CANCELLED);
      AudioCacheSaver.write(app, "load.cache", cache);
      loadCache("load.cache");
      assertEquals(List.of("load.cache"), sent("LOADED", "FILENAME"));
      AudioCacheApi api = ((AudioCacheBinder<AudioCacheService>) service.onBind(new Intent())).getService();
      assertTrue(api.isItemCached("one"));
      assertEquals(70, api.getItem("two").progress);
      assertEquals(CacheItem.Status.CANCELLED, api.getItem("two").status);

      loadCache("missing.cache");
      // A missing file gives ERROR with an empty FILE and leaves the service without the earlier
      // items.
      assertEquals(List.of(""), sent("ERROR", "FILE"));
      assertFalse(api.hasItem("one"));

      // A file loaded while another is current can be loaded again once its load is done.
      AudioCacheSaver.write(app, "side.cache", cache);
      service.loadCache("side.cache");
      // findCache returns non-null once the loader has registered the map.
      await(() -> AudioCacheService.findCache("side.cache") != null);
      // Delivers LOADED before the second call.
      shadowOf(Looper.getMainLooper()).idle();
      service.loadCache("side.cache");
      // The second load starts a loader again instead of being ignored.
      assertNotNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void loaderMergesAndDeletesAnotherFile() throws Exception
   {
      setItem("mine", CacheItem.Status.READY);
      AudioCacheMap other = new AudioCacheMap(4, null);
      other.setRetained("theirs", true);
      AudioCacheSaver.write(app, "merge.cache", other);
      // Started directly rather than through a command; MERGE_AND_DELETE travels on to its LOADED
      // broadcast.
      start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
         .putExtra(PREFIX + "extra.FILENAME", "merge.cache").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
      await(() -> !app.getFileStreamPath("merge.cache").exists());
      // The service's own items survive and the file's items are added.
      assertTrue(service.hasItem("mine"));
      assertTrue(service.isItemCached("theirs"));
      assertEquals(List.of("merge.cache"), sent("LOADED", "FILENAME"));
      // The service also records true under notfound_merge.cache in its preferences named
      // AudioCacheService.
      assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merge.cache", false));
   }

   @Test
   public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception
   {
      loadCache("first.cache");
      String a = uri("late.mp3");
      send(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", a)
         .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playNext()));
      String path = service.getItemPath(a);
      // The service switches to second.cache while a's download may still be outstanding.
      loadCache("second.cache");
      await(() -> sent("DOWNLOADED", "FROM_URI").contains(a));
      assertFalse(service.hasItem(a));
      // first.cache on disk got the key with its original path, retained and DOWNLOADED.
      AudioCacheMap first = AudioCacheLoader.read(app, "first.cache");
      assertTrue(first.isCached(a));
      assertEquals(path, first.getPath(a));
      assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(a).status);
      // Autoplay still fires and the foreground ends, even though the download belonged to another
      // file.
      assertTrue(playNextSent());
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void setItemSetsTheStatus()
   {
      setItem("k", CacheItem.Status.CANCELLED);
      assertEquals(CacheItem.Status.CANCELLED, service.getItem("k").status);
      // Exactly one STATUS_CHANGE is sent, with its FILE extra holding the key.
      assertEquals(List.of("k"), sent("STATUS_CHANGE", "FILE"));
   }
}
