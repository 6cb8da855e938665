/*
 * Keeps per-zimlet caching data for the zimlet HTTP service: a map of resource digests that
 * callers fill through addDigestFor, and per-zimlet sets of resource names read from each zimlet's
 * "cachelist" entry. startWatching rebuilds the sets for the configured zimlet names, then
 * schedules a background activity. That activity watches the zimlets directory for newly created
 * entries, drops the digests for each one and reloads its list. stopWatching closes the watch
 * service, cancels that activity and empties both maps. The constructor installs empty maps, so
 * lookups find nothing until startWatching or addDigestFor runs.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.lib.UncheckedPromise;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimletFileFactory;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.ZimletFile;
import org.openzal.zal.exceptions.ZimletException;

public class ZimletCacheManager
{
  /**
   * Name of the entry read inside each zimlet; each line of it is taken as one resource name.
   */
  private static final String       CACHE_LIST_FILENAME      = "cachelist";
  private final ActivityManager     mActivityManager;
  private final ZimletFileFactory   mZimletFileFactory;
  private final String              mZimletsPath;
  /**
   * Zimlets whose lists are loaded by startWatching; the watcher may also load lists for other
   * names it sees created.
   */
  private final Set<String>         mZimletNames;
  /**
   * Maps zimlet name to resource name to digest string; filled lazily per zimlet and replaced as a
   * whole by invalidateCache.
   */
  private       Map<String, Map<String, String>> mFileDigest;
  /**
   * Maps zimlet name to the resource names listed in its cache list.
   */
  private       Map<String, Set<String>>         mUrlRelatedCache;
  private       ActivityTimer                    mFileWatcherTimer;
  /**
   * Created inside the listener activity, so it is only set once that activity has started
   * running.
   */
  private WatchService mWatchService;

  @Inject
  public ZimletCacheManager(
    final ActivityManager activityManager,
    final ZimletFileFactory zimletFileFactory,
    @Assisted final String zimletsPath,
    @Assisted final Set<String> zimletNames
  )
  {
    this.mActivityManager = activityManager;
    this.mZimletFileFactory = zimletFileFactory;
    this.mZimletsPath = zimletsPath;
    this.mZimletNames = zimletNames;
    // Installs empty maps so every lookup method works before startWatching.
    invalidateCache();
  }

  public UncheckedPromise<Boolean> startWatching() {
    // Clearing first means a restart keeps no digests or lists from a previous run.
    invalidateCache();
    for(final String zimletName : mZimletNames) {
      loadZimletCacheList(zimletName);
    }
    // Lists are loaded before listening starts; the returned promise succeeds once the directory
    // is registered, or fails with the exception the activity hits.
    return startListening();
  }

  public void stopWatching() {
    // ClosedWatchServiceException is a subclass of IllegalStateException, so closing here makes
    // the blocked take() in the listener throw into its IllegalStateException handler, which ends
    // the loop.
    ZEUtils.closeQuietly(mWatchService);
    this.mFileWatcherTimer.cancel();
    invalidateCache();
  }

  public void addDigestFor(
    final String zimletName,
    final String resourceName,
    final String digest
  )
  {
    // computeIfAbsent creates the per-zimlet map on first use, so callers storing digests for one
    // zimlet share one map.
    final Map<String, String> zimletCache =
      this.mFileDigest.computeIfAbsent(zimletName, __ -> new ConcurrentHashMap<>());
    zimletCache.put(resourceName, digest);
  }

  public Optional<String> getCachedDigest(
    final String zimletName,
    final String resourceName
  )
  {
    final Map<String, String> zimletCache = this.mFileDigest.get(zimletName);
    if(zimletCache != null)
    {
      return Optional.of(zimletCache.get(resourceName));
    }
    return Optional.empty();
  }

  public boolean isCacheUrlRelated(
    final String zimletName,
    final String resourceName
  )
  {
    final Set<String> set = mUrlRelatedCache.get(zimletName);
    // A zimlet with no loaded list reports false, so none of its resources count as listed.
    if(null != set)
    {
      return set.contains(resourceName);
    }
    return false;
  }

  private void loadZimletCacheList(
    final String zimletName
  )
  {
    // If the zimlet has no cachelist entry, an empty set is stored and replaces any earlier set.
    final Set<String> cached = new HashSet<>();
    try
    {
      final ZimletFile zimletFile = mZimletFileFactory.create(mZimletsPath + zimletName);
      if(zimletFile != null)
      {
        InputStream listStream = null;
        try {
          listStream = zimletFile.getContentStream(CACHE_LIST_FILENAME);
          if(listStream != null) {
            final Scanner scan = new Scanner(listStream);
            while(scan.hasNextLine()) {
              final String file = scan.nextLine();
              ZELog.core.debug("Long term caching for file " + file + " in zimlet " + zimletName);
              cached.add(file);
            }
          }
        }
        finally
        {
          ZEUtils.closeQuietly(listStream);
        }
        // Stored only when the zimlet file could be opened; on a ZimletException or IOException
        // the catch below leaves any earlier set in place.
        mUrlRelatedCache.put(zimletName, cached);
      }
    }
    catch(final ZimletException|IOException ignored)
    {
    }
  }

  private void invalidateCache()
  {
    // The old maps are replaced with fresh ones instead of being cleared.
    this.mFileDigest = new ConcurrentHashMap<>();
    this.mUrlRelatedCache = new ConcurrentHashMap<>();
  }

  private UncheckedPromise<Boolean> startListening() {
    final UncheckedPromise<Boolean> promise = new UncheckedPromise<>();
    this.mFileWatcherTimer = mActivityManager.scheduleActivity(
      new Runnable() {
        @Override
        public void run() {
          try
          {
            mWatchService = FileSystems.getDefault().newWatchService();
            final Path root = Paths.get(mZimletsPath);
            // When the root directory is missing, the activity ends here without registering
            // anything.
            if(!Files.exists(root)) {
              return;
            }
            // Only creations directly under the root are reported, and each event's context is the
            // created entry's name relative to the root, which is used as the zimlet name.
            root.register(mWatchService, StandardWatchEventKinds.ENTRY_CREATE);
            promise.setSuccess(true);
            WatchKey key;
            while((key = mWatchService.take()) != null) {
              for(final WatchEvent<?> event : key.pollEvents()) {
                final String zimletName = event.context().toString();
                ZELog.chat.debug("Zimlet " + zimletName + " modified");
                // Dropping a recreated zimlet's digests means its old ETags stop matching until
                // they are recalculated.
                mFileDigest.remove(zimletName);
                loadZimletCacheList(zimletName);
              }
              // reset() re-arms the key; without it, no further events for the directory would be
              // delivered.
              key.reset();
            }
          }
          catch(final IllegalStateException ignore)
          {
            // the watch service has been closed
          }
          catch(final Exception e)
          {
            // Any other failure, such as a watch service that cannot be created or registered, is
            // logged and fails the promise.
            ZELog.chat.err(ZEUtils.exceptionToString(e));
            promise.setFailure(e);
          }
        }
      },
      0,
      "Zimlet Cache Manager Listener Scheduled Activity"
    );
    return promise;
  }
}
