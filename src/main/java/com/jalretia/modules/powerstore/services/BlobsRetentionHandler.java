package com.jalretia.modules.powerstore.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.MailboxData;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

/**
 * Removes the blobs of deleted items and mailboxes from their volumes. While the backup runs in
 * blobless mode with backupMoveBlobsForRetention set, the backup still points at those blobs for
 * its item retention days, so they are removed only once that time has passed; a blob written
 * again at the same path in the meantime (keepFile) is kept. Blobs whose time has passed are
 * removed at the next call.
 */
@Singleton
public class BlobsRetentionHandler
{
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final ServerConfig          mServerConfig;
  private final Provisioning          mProvisioning;
  private final Clock                 mClock;
  /**
   * Blobs waiting for removal: the volume id and path, and the time from which they go.
   */
  private final Map<PendingBlob, Long> mPending;

  @Inject
  public BlobsRetentionHandler(
    StoreAccessorProvider storeAccessorProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    Clock clock
  )
  {
    mStoreAccessorProvider = storeAccessorProvider;
    mServerConfig = configProvider.getServerConfig();
    mProvisioning = provisioning;
    mClock = clock;
    mPending = new HashMap<>();
  }

  /**
   * A blob has been written at path: it must stay, even if a removal was pending for it.
   */
  public void keepFile(String volumeId, AbsolutePath path)
  {
    synchronized (mPending)
    {
      mPending.remove(new PendingBlob(volumeId, path));
    }
    removeExpired();
  }

  public void deleteFile(String volumeId, MailboxData mailboxData, ItemData itemData)
  {
    StoreAccessor storeAccessor = mStoreAccessorProvider.get(volumeId);
    File file = storeAccessor.getVfsFile(mailboxData, itemData);
    Long retentionEnd = getRetentionEnd();
    if (retentionEnd != null)
    {
      synchronized (mPending)
      {
        mPending.put(new PendingBlob(volumeId, file.getPath()), retentionEnd);
      }
    }
    else
    {
      remove(volumeId, file.getPath());
    }
    removeExpired();
  }

  public void deleteDirectory(String volumeId, MailboxData mailboxData)
  {
    StoreAccessor storeAccessor = mStoreAccessorProvider.get(volumeId);
    Directory root = storeAccessor.getVfs().getRoot();
    Directory directory = root.resolveDirectory(storeAccessor.buildPath(mailboxData).relativeTo(root.getPath()));
    Long retentionEnd = getRetentionEnd();
    try
    {
      if (!directory.exists().syncAndGet())
      {
        return;
      }
      if (retentionEnd != null)
      {
        Iterator<File> files = directory.fileIterator().syncAndGet();
        synchronized (mPending)
        {
          while (files.hasNext())
          {
            mPending.put(new PendingBlob(volumeId, files.next().getPath()), retentionEnd);
          }
        }
      }
      else
      {
        directory.removeRecursive().syncAndGet();
      }
    }
    catch (VfsError err)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(err));
    }
    finally
    {
      removeExpired();
    }
  }

  /**
   * The end of the retention for a blob deleted now, or null when no retention applies.
   */
  private Long getRetentionEnd()
  {
    Server localServer = mProvisioning.getLocalServer();
    if (!mServerConfig.bloblessMode(localServer) || !mServerConfig.mustMoveBlobsForRetention(localServer))
    {
      return null;
    }
    return mClock.now() + TimeUnit.DAYS.toMillis(mServerConfig.getItemsRetentionDays(localServer));
  }

  private void removeExpired()
  {
    long now = mClock.now();
    Map<PendingBlob, Long> expired = new HashMap<>();
    synchronized (mPending)
    {
      Iterator<Map.Entry<PendingBlob, Long>> iterator = mPending.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<PendingBlob, Long> entry = iterator.next();
        if (entry.getValue() <= now)
        {
          expired.put(entry.getKey(), entry.getValue());
          iterator.remove();
        }
      }
      for (PendingBlob blob : expired.keySet())
      {
        remove(blob.mVolumeId, blob.mPath);
      }
    }
  }

  private void remove(String volumeId, AbsolutePath path)
  {
    try
    {
      Directory root = mStoreAccessorProvider.get(volumeId).getVfs().getRoot();
      File file = root.resolveFile(path.relativeTo(root.getPath()));
      if (file.exists().syncAndGet())
      {
        file.remove().syncAndGet();
      }
    }
    catch (Exception err)
    {
      ZELog.powerstore.err("Unable to remove blob " + path + " from volume " + volumeId + ": " + ZEUtils.exceptionToString(err));
    }
  }

  private static class PendingBlob
  {
    private final String       mVolumeId;
    private final AbsolutePath mPath;

    PendingBlob(String volumeId, AbsolutePath path)
    {
      mVolumeId = volumeId;
      mPath = path;
    }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof PendingBlob))
      {
        return false;
      }
      PendingBlob that = (PendingBlob) o;
      return mVolumeId.equals(that.mVolumeId) && mPath.toString().equals(that.mPath.toString());
    }

    @Override
    public int hashCode()
    {
      return mVolumeId.hashCode() * 31 + mPath.toString().hashCode();
    }
  }
}
