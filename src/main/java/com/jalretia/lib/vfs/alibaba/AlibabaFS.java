/*
 * Builds a file system on an OSS bucket through the S3-compatible base classes. The constructor
 * picks the endpoint and protocol, wraps an OSS SDK client in an AlibabaClient, and keeps the
 * prefix under which the root directory lives. The directories and files it builds hold a
 * reference back to it and reach the bucket through getClient. getRoot creates the root marker on
 * demand, and hasReadCapability probes the bucket through getRoot. Bulk deletes stream every key,
 * including the keys below directory entries, into one client call, then map the keys it reports
 * back to the entries.
 */
package com.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleDirectory;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * S3-compatible file system over an Alibaba Cloud OSS bucket, reached through its endpoint URL or
 * its region. Everything lives under the key prefix, whose marker object is the root directory.
 */
public class AlibabaFS extends AbstractS3CompatibleFS
{
  public static final String SEPARATOR = "/";

  /**
   * MAX_CONNECTIONS and MAX_RETRY go into the client configuration; BULK_DELETE_SIZE is what
   * getBulkDeleteSize reports.
   */
  private static final int    MAX_CONNECTIONS    = 100;
  private static final int    MAX_RETRY          = 10;
  private static final int    BULK_DELETE_SIZE   = 1000;
  /**
   * These two constants frame a region name in buildEndPoint.
   */
  private static final String ENDPOINT_OSS_PREFIX = "oss-";
  private static final String ENDPOINT_SUFFIX    = ".aliyuncs.com";

  private final AlibabaClient   mClient;
  private final String          mPrefix;
  private final ActivityManager mActivityManager;
  /**
   * Holds either the URL as given or the endpoint built from the region; equals and hashCode use
   * it.
   */
  private final String          mEndPoint;

  /**
   * An explicit URL wins over the region; with neither the constructor fails.
   */
  public AlibabaFS(
    final ActivityManager activityManager,
    final String accessKey,
    final String secret,
    final String bucketName,
    final Optional<String> url,
    final Optional<String> region,
    final String prefix
  )
  {
    mActivityManager = activityManager;

    final ClientConfiguration clientConfiguration = new ClientConfiguration();
    clientConfiguration.setMaxConnections(MAX_CONNECTIONS);
    clientConfiguration.setProtocol(getProtocolFromURL(url));
    clientConfiguration.setMaxErrorRetry(MAX_RETRY);

    // The URL is used even when a region is also given.
    if (url.isPresent())
    {
      mEndPoint = url.get();
    }
    else if (region.isPresent())
    {
      mEndPoint = buildEndPoint(region.get());
    }
    else
    {
      throw new RuntimeException("Alibaba volume configurations require either endpoint URL or region");
    }

    // The chosen endpoint goes to the SDK client, while the url and region optionals are passed on
    // unchanged to the wrapped client.
    mClient = new AlibabaClient(new com.tordara.jalretia.lib.vfs.alibaba.AlibabaClient(
      new OSSClient(mEndPoint, accessKey, secret, clientConfiguration), bucketName, accessKey, secret, url, region));
    // A null prefix becomes empty, so getRoot, getName, equals and hashCode can call string
    // methods on it without a null check.
    mPrefix = prefix == null ? "" : prefix;
  }

  private static com.aliyun.oss.common.comm.Protocol getProtocolFromURL(final Optional<String> url)
  {
    if (!url.isPresent() || url.get().toLowerCase().startsWith("https://"))
    {
      return com.aliyun.oss.common.comm.Protocol.HTTPS;
    }
    if (url.get().toLowerCase().startsWith("http://"))
    {
      return com.aliyun.oss.common.comm.Protocol.HTTP;
    }
    throw new UnsupportedOperationException(url + " protocol is not supported");
  }

  /**
   * "eu-central-1" gives "https://oss-eu-central-1.aliyuncs.com".
   */
  private static String buildEndPoint(final String region)
  {
    // "oss-" is added only when it is missing, so "oss-eu-central-1" gives the same endpoint as
    // "eu-central-1".
    return "https://" + (region.startsWith(ENDPOINT_OSS_PREFIX) ? "" : ENDPOINT_OSS_PREFIX) + region + ENDPOINT_SUFFIX;
  }

  /**
   * The root sits at the prefix; its marker object is created the first time it is missing.
   */
  @Override
  public AlibabaDirectory getRoot()
  {
    try
    {
      // Both an empty prefix and a lone "/" map to the plain root; any other prefix, such as "/x",
      // becomes the root path.
      final AbsolutePath rootPath = mPrefix.isEmpty() || mPrefix.equals(SEPARATOR) ? new RootPath() : new RootPath(mPrefix);
      final AlibabaDirectory root = new AlibabaDirectory(this, rootPath);
      // An empty root path needs no marker. Any other root is checked, and created if missing, on
      // every call, so each getRoot may send requests to the bucket.
      if (!rootPath.isEmpty() && !root.exists().syncAndGet())
      {
        root.create().syncAndGet();
      }
      return root;
    }
    catch (final VfsError e)
    {
      // getRoot declares no checked error, so the VfsError is wrapped; hasReadCapability
      // recognises it later by its cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public AbstractS3CompatibleDirectory buildDirectoryInstance(AbsolutePath path)
  {
    return new AlibabaDirectory(this, path);
  }

  @Override
  public AbstractS3CompatibleFile buildFileInstance(AbsolutePath path)
  {
    return new AlibabaFile(this, path);
  }

  @Override
  public AlibabaClient getClient()
  {
    return mClient;
  }

  @Override
  public ActivityManager getActivityManager()
  {
    return mActivityManager;
  }

  /**
   * Space on the bucket is not limited.
   */
  @Override
  public long getAvailableSpace()
  {
    return Long.MAX_VALUE;
  }

  @Override
  public boolean hasReadCapability()
  {
    try
    {
      // This probe goes through getRoot, so it can create the root marker as a side effect.
      return getRoot().exists().syncAndGet();
    }
    catch (final VfsError vfsError)
    {
      return false;
    }
    catch (final RuntimeException e)
    {
      // Only a RuntimeException whose cause is a VfsError, as getRoot throws, counts as no access;
      // any other is rethrown.
      if (e.getCause() instanceof VfsError)
      {
        return false;
      }
      throw e;
    }
  }

  @Override
  public boolean hasWriteCapability()
  {
    // Writing is taken as possible whenever reading is.
    return hasReadCapability();
  }

  @Override
  public StoreType getStoreType()
  {
    return StoreType.ALIBABA;
  }

  /**
   * The paths are object keys. A directory entry takes every key below it with it. The entries
   * whose own key could not be deleted are returned; a failed key below a directory is only
   * logged.
   */
  @Override
  public BulkDeleteEntries delete(final BulkDeleteEntries files)
  {
    // The entries are copied into a list because they are walked twice: once as the source of
    // keys, and again to match the failed keys back to entries.
    final List<BulkDeleteEntry> entries = new ArrayList<>();
    files.entryIterator().forEachRemaining(entries::add);
    final Iterator<BulkDeleteEntry> iterator = entries.iterator();

    // The iterator yields keys lazily. Each entry's own path comes first; for a directory, the
    // keys below it are then drained before the next entry.
    final Collection<String> notDeleted = mClient.deleteAndGetNotDeleted(new Iterator<String>()
    {
      // Holds the keys below the directory entry returned last; it stays empty until a directory
      // entry is met.
      private Iterator<String> mCurrentDirectory = Collections.emptyIterator();

      @Override
      public boolean hasNext()
      {
        // The iteration ends only when the current directory's keys and the entries are both used
        // up.
        return mCurrentDirectory.hasNext() || iterator.hasNext();
      }

      @Override
      public String next()
      {
        if (mCurrentDirectory.hasNext())
        {
          return mCurrentDirectory.next();
        }
        final BulkDeleteEntry entry = iterator.next();
        if (entry.isDirectory())
        {
          // The sub-key listing is set up before the entry's path is returned, so the following
          // calls walk through it. If "d" lists "d/a" and "d/b", then the entries "d" and "f"
          // yield "d", "d/a", "d/b", "f".
          mCurrentDirectory = mClient.getKeysWithPrefixIncludeAllSubKeys(entry.getPath());
        }
        return entry.getPath();
      }
    });

    final BulkDeleteEntries failed = new BulkDeleteEntries();
    // Every failed key is logged. A key equal to several entry paths adds each of those entries to
    // the result.
    for (final String key : notDeleted)
    {
      ZELog.powerstore.warn("Cannot delete object " + key + " on bucket " + getBucketName());
      for (final BulkDeleteEntry entry : entries)
      {
        if (entry.getPath().equals(key))
        {
          failed.add(entry.setMessage("Cannot delete object " + key));
        }
      }
    }
    return failed;
  }

  /**
   * Bucket "b" with prefix "/x/y" gives "b_x/y"; no prefix gives "b".
   */
  @Override
  public String getName()
  {
    // The regex removes only a leading "/", so a prefix "x/y/" keeps its trailing slash and gives
    // "b_x/y/".
    return mClient.getBucketName()
      + ((mPrefix.isEmpty() || mPrefix.equals(SEPARATOR)) ? "" : "_" + mPrefix.replaceAll("^" + SEPARATOR, ""));
  }

  @Override
  public int getBulkDeleteSize()
  {
    return BULK_DELETE_SIZE;
  }

  @Override
  public ZxVFS subFS(final String path)
  {
    // This store builds no sub file systems.
    throw new UnsupportedOperationException();
  }

  @Override
  public void startup()
  {
  }

  @Override
  public VfsError wrapException(final Throwable throwable)
  {
    return VfsError.wrapIfNeeded(throwable);
  }

  @Override
  public String getBucketName()
  {
    return mClient.getBucketName();
  }

  /**
   * Infrequent access and intelligent tiering are not used on this store.
   */
  @Override
  public boolean useInfrequentAccess()
  {
    return false;
  }

  @Override
  public long getInfrequentAccessThreshold()
  {
    return 0;
  }

  @Override
  public boolean useIntelligentTiering()
  {
    return false;
  }

  /**
   * Equality uses prefix, endpoint and bucket only.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    final AlibabaFS that = (AlibabaFS) o;
    return mPrefix.equals(that.mPrefix) && mEndPoint.equals(that.mEndPoint)
      && getBucketName().equals(that.getBucketName());
  }

  @Override
  public int hashCode()
  {
    // The hash combines the same three fields as equals, so equal instances hash alike.
    return 31 * (31 * mPrefix.hashCode() + mEndPoint.hashCode()) + getBucketName().hashCode();
  }
}
