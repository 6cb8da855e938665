/*
 * Collects file paths to delete for each file system and deletes them in batches no larger than
 * that file system's bulk delete size. deleteFile adds a path to the pending set of its identifier
 * and flushes the set once it reaches the batch size. keepFile takes a path back out before it is
 * flushed. run, the timer that start creates, and stop all flush on demand. The pending sets and
 * the cache of built file systems are both guarded by this object's monitor, and getVfs relies on
 * its callers holding it.
 */
package com.jalretia.modules.powerstore.services.bulkdelete;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Gathers the files to delete from each file system and deletes them in bulk, as many per request
 * as the file system takes. A file written again before its delete ran is kept (keepFile).
 * Deletes run when a file system's batch is full, every minute while the service runs, and on
 * request (run). Entries the file system could not delete are logged and dropped.
 */
@Singleton
public class BulkDeleteService implements Service
{
  /**
   * Used as both the first delay and the pause between the end of one timed flush and the start of
   * the next.
   */
  private static final long FLUSH_INTERVAL_SECONDS = 60L;

  private final StoreAccessorProvider                  mStoreAccessorProvider;
  private final ConfigProvider                         mConfigProvider;
  private final FSFactory                              mFsFactory;
  /**
   * Pending path strings per file system. A LinkedHashSet drops a path added twice and keeps
   * arrival order, so batches follow that order.
   */
  private final Map<VFSIdentifier, Set<String>>        mPending;
  /**
   * Each file system is built once per identifier and reused until restartBulkDeleteVfsService
   * drops it.
   */
  private final Map<VFSIdentifier, ZxVFS>              mVfss;
  /**
   * Null while the service is stopped; start sets it and stop clears it.
   */
  private       ScheduledExecutorService               mScheduler;

  @Inject
  public BulkDeleteService(
    StoreAccessorProvider storeAccessorProvider,
    ConfigProvider configProvider,
    FSFactory fsFactory
  )
  {
    mStoreAccessorProvider = storeAccessorProvider;
    mConfigProvider = configProvider;
    mFsFactory = fsFactory;
    mPending = new HashMap<>();
    mVfss = new HashMap<>();
    mScheduler = null;
  }

  public void deleteFile(VFSIdentifier identifier, AbsolutePath path)
  {
    boolean full;
    synchronized (this)
    {
      // Only the size check runs under the lock. The flush runs after the block, where flush takes
      // the lock again and returns at once if another thread emptied the set meanwhile.
      Set<String> pending = mPending.computeIfAbsent(identifier, key -> new LinkedHashSet<>());
      pending.add(path.toString());
      int bulkSize;
      try
      {
        bulkSize = getVfs(identifier).getBulkDeleteSize();
      }
      catch (ZxError err)
      {
        ZELog.powerstore.err(ZEUtils.exceptionToString(err));
        // The path stays pending and goes out with a later flush once the file system can be
        // built.
        return;
      }
      // A size of zero or less never triggers a flush here. With a size of 100, the hundredth
      // distinct pending path triggers it.
      full = bulkSize > 0 && pending.size() >= bulkSize;
    }
    if (full)
    {
      flush(identifier);
    }
  }

  public synchronized void keepFile(VFSIdentifier identifier, AbsolutePath path)
  {
    // Once flush has taken the set, a path can no longer be kept this way.
    Set<String> pending = mPending.get(identifier);
    if (pending != null)
    {
      pending.remove(path.toString());
    }
  }

  /**
   * The file system changed: what is pending is deleted now, and the file system is built again
   * from the configuration at its next use.
   */
  public void restartBulkDeleteVfsService(VFSIdentifier identifier)
  {
    // Flushing first sends the pending paths through the old cached file system. Removing the
    // cache entry before it would make flush build the new file system for them.
    flush(identifier);
    synchronized (this)
    {
      mVfss.remove(identifier);
    }
  }

  /**
   * Runs the pending deletes of the given file systems, or of all of them when none is given.
   */
  public void run(Collection<? extends VFSIdentifier> identifiers)
  {
    List<VFSIdentifier> toFlush;
    synchronized (this)
    {
      // The keys are copied under the lock because each flush removes its entry from mPending. An
      // empty argument means every identifier with pending paths.
      toFlush = new ArrayList<>(identifiers.isEmpty() ? mPending.keySet() : identifiers);
    }
    for (VFSIdentifier identifier : toFlush)
    {
      flush(identifier);
    }
  }

  private void flush(VFSIdentifier identifier)
  {
    ZxVFS vfs;
    List<String> paths;
    synchronized (this)
    {
      // Taking the set out means paths added meanwhile start a new set, left for a later flush.
      Set<String> pending = mPending.remove(identifier);
      if (pending == null || pending.isEmpty())
      {
        return;
      }
      paths = new ArrayList<>(pending);
      try
      {
        vfs = getVfs(identifier);
      }
      catch (ZxError err)
      {
        // The taken paths are not put back, so after this log line they are no longer pending.
        ZELog.powerstore.err("Unable to delete " + paths.size() + " files from " + identifier + ": " + ZEUtils.exceptionToString(err));
        return;
      }

      // The set was not empty, so the size here is at least 1 and the loop ends. With a bulk size
      // of 3 and 7 paths, the batches cover indexes 0-2, 3-5 and 6; a size of 0 or less sends all
      // 7 paths in one request.
      int bulkSize = vfs.getBulkDeleteSize() > 0 ? vfs.getBulkDeleteSize() : paths.size();
      for (int start = 0; start < paths.size(); start += bulkSize)
      {
        BulkDeleteEntries entries = new BulkDeleteEntries();
        for (String path : paths.subList(start, Math.min(start + bulkSize, paths.size())))
        {
          entries.add(new BulkDeleteEntry(path, false));
        }
        // The returned entries are the ones the file system could not delete; each is logged with
        // its message and none is retried.
        Iterator<BulkDeleteEntry> failed = vfs.delete(entries).entryIterator();
        while (failed.hasNext())
        {
          BulkDeleteEntry entry = failed.next();
          ZELog.powerstore.warn("Unable to delete " + entry.getPath() + " from " + identifier + ": " + entry.getMessage());
        }
      }
    }
  }

  /**
   * Both callers invoke it inside a synchronized block. Identifiers with equal keys share one
   * cached file system.
   */
  private ZxVFS getVfs(VFSIdentifier identifier) throws ZxError
  {
    ZxVFS vfs = mVfss.get(identifier);
    if (vfs == null)
    {
      vfs = identifier.buildVfs(mStoreAccessorProvider, mConfigProvider, mFsFactory);
      mVfss.put(identifier, vfs);
    }
    return vfs;
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    // A second start while running keeps the existing timer.
    if (mScheduler == null)
    {
      mScheduler = Executors.newSingleThreadScheduledExecutor();
      mScheduler.scheduleWithFixedDelay(
        () -> run(new ArrayList<VFSIdentifier>()),
        FLUSH_INTERVAL_SECONDS,
        FLUSH_INTERVAL_SECONDS,
        TimeUnit.SECONDS
      );
    }
  }

  @Override
  public void stop()
  {
    ScheduledExecutorService scheduler;
    synchronized (this)
    {
      scheduler = mScheduler;
      mScheduler = null;
    }
    if (scheduler != null)
    {
      scheduler.shutdown();
    }
    // A final flush of everything still pending. A timed flush already in progress may still run,
    // and the two take turns on the monitor.
    run(new ArrayList<VFSIdentifier>());
  }
}
