/*
 * Runs AudioCacheMap directly with plain JUnit; the eviction test's files come from a
 * TemporaryFolder that is removed after each test.
 */
package com.quavebex.walaupunjarak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void mergeKeepsMineAndTheirsReplaceTheSameKeys()
   {
      AudioCacheMap map = new AudioCacheMap(4, null);
      map.setProgress("both", 1);
      map.setProgress("mine", 1);
      AudioCacheMap other = new AudioCacheMap(4, null);
      other.setProgress("both", 2);
      other.setRetained("theirs", true);
      map.mergeFrom(other);
      // For the shared key, theirs (progress 2) replaced mine (progress 1); keys held by only one
      // map are all kept.
      assertEquals(2, map.getItem("both").progress);
      assertEquals(1, map.getItem("mine").progress);
      assertTrue(map.isCached("theirs"));
   }

   @Test
   public void sizeLimitDropsTheLeastRecentlyUsedAndReportsItsDelete() throws Exception
   {
      List<String> reports = new ArrayList<>();
      AudioCacheMap map = new AudioCacheMap(2, (key, path, isSuccess) -> reports.add(key + " " + path + " " + isSuccess));
      File file = folder.newFile();
      File stuck = folder.newFolder();
      assertTrue(new File(stuck, "inside").createNewFile());
      map.setPath("old", file.getPath());
      map.setPath("stuck", stuck.getPath());
      // This read makes old newer than stuck, so stuck, not old, is evicted first.
      map.getItem("old");
      // Size 3 is over max 2, so stuck goes, and as a non-empty directory its delete reports
      // false; newer then evicts old, whose file is deleted.
      map.setProgress("new", 0);
      map.setProgress("newer", 0);
      assertEquals(List.of("stuck " + stuck.getPath() + " false", "old " + file.getPath() + " true"), reports);
      assertFalse(file.exists());
      assertFalse(map.contains("old"));
      assertTrue(map.contains("new") && map.contains("newer"));
   }

   @Test
   public void onlyRetainedItemsAreCachedAndLookupsAddNone()
   {
      AudioCacheMap map = new AudioCacheMap(4, null);
      map.setStatus("done", CacheItem.Status.DOWNLOADED);
      // A DOWNLOADED status alone doesn't make an item cached; only retained does.
      assertFalse(map.isCached("done"));
      map.setRetained("done", true);
      assertTrue(map.isCached("done"));
      assertFalse(map.isCached("unknown"));
      // Lookups of an unknown key give the empty item's values and add nothing.
      assertEquals("", map.getPath("unknown"));
      assertEquals("", map.getFileName("unknown"));
      assertFalse(map.contains("unknown"));
   }
}
