package com.jalretia.lib.vfs.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.s3.S3Client;
import com.jalretia.lib.s3.S3ClientProvider;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleDirectory;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.jalretia.utils.IteratorAggregator;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * File system over an S3 bucket, or a bucket of an S3-compatible store reached through its URL.
 * Everything lives under the key prefix, whose marker object is the root directory.
 */
public class S3FS extends AbstractS3CompatibleFS
{
  public enum Protocol
  {
    HTTP, HTTPS
  }

  public static final String SEPARATOR = "/";

  protected final S3Client        mClient;
  protected final TransferManager mTransferManager;
  protected final String          mEndPoint;
  protected final String          mPrefix;
  private final ActivityManager   mActivityManager;
  private final StoreType         mStoreType;
  private final boolean           mUseInfrequentAccess;
  private final long              mInfrequentAccessThreshold;
  private final boolean           mUseIntelligentTiering;

  /**
   * A store reached through its URL, with the given request signature version.
   */
  public S3FS(
    ActivityManager activityManager,
    String accessKey,
    String secret,
    String bucketName,
    String url,
    String prefix,
    StoreType storeType,
    String signatureVersion
  )
  {
    this(
      new S3ClientProvider().getClientAndTransferManagerByEndpoint(bucketName, accessKey, secret, url, storeType, signatureVersion),
      activityManager, url, storeType, prefix, false, 0L, false
    );
  }

  /**
   * A store reached through its URL with the default signature version.
   */
  public S3FS(
    ActivityManager activityManager,
    String accessKey,
    String secret,
    String bucketName,
    String url,
    String prefix,
    StoreType storeType
  )
  {
    this(activityManager, accessKey, secret, bucketName, url, prefix, storeType, null);
  }

  /**
   * An AWS bucket in the given region.
   */
  public S3FS(
    ActivityManager activityManager,
    String accessKey,
    String secret,
    String bucketName,
    Region region,
    String prefix,
    boolean useInfrequentAccess,
    long infrequentAccessThreshold,
    boolean useIntelligentTiering
  )
  {
    this(
      new S3ClientProvider().getClientAndTransferManagerByRegion(bucketName, accessKey, secret, region),
      activityManager, region.getName(), StoreType.S3, prefix,
      useInfrequentAccess, infrequentAccessThreshold, useIntelligentTiering
    );
  }

  private S3FS(
    Pair<S3Client, TransferManager> clientAndTransferManager,
    ActivityManager activityManager,
    String endPoint,
    StoreType storeType,
    String prefix,
    boolean useInfrequentAccess,
    long infrequentAccessThreshold,
    boolean useIntelligentTiering
  )
  {
    this(clientAndTransferManager.getLeft(), clientAndTransferManager.getRight(), activityManager, endPoint, storeType,
      prefix, useInfrequentAccess, infrequentAccessThreshold, useIntelligentTiering);
  }

  protected S3FS(
    S3Client client,
    TransferManager transferManager,
    ActivityManager activityManager,
    String endPoint,
    StoreType storeType,
    String prefix,
    boolean useInfrequentAccess,
    long infrequentAccessThreshold,
    boolean useIntelligentTiering
  )
  {
    mClient = client;
    mTransferManager = transferManager;
    mActivityManager = activityManager;
    mEndPoint = endPoint;
    mStoreType = storeType;
    mPrefix = prefix == null ? "" : prefix;
    mUseInfrequentAccess = useInfrequentAccess;
    mInfrequentAccessThreshold = infrequentAccessThreshold;
    mUseIntelligentTiering = useIntelligentTiering;
  }

  /**
   * The root sits at the prefix; its marker object is created the first time it is missing.
   */
  @Override
  public S3Directory getRoot()
  {
    try
    {
      AbsolutePath rootPath = mPrefix.isEmpty() || mPrefix.equals(SEPARATOR) ? new RootPath() : new RootPath(mPrefix);
      S3Directory root = new S3Directory(this, rootPath);
      if (!rootPath.isEmpty() && !root.exists().syncAndGet())
      {
        root.create().syncAndGet();
      }
      return root;
    }
    catch (VfsError e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public AbstractS3CompatibleDirectory buildDirectoryInstance(AbsolutePath path)
  {
    return new S3Directory(this, path);
  }

  @Override
  public AbstractS3CompatibleFile buildFileInstance(AbsolutePath path)
  {
    return new S3File(this, path);
  }

  @Override
  public S3Client getClient()
  {
    return mClient;
  }

  @Override
  public ActivityManager getActivityManager()
  {
    return mActivityManager;
  }

  @Override
  public String getBucketName()
  {
    return mClient.getBucketName();
  }

  @Override
  public VfsError wrapException(Throwable throwable)
  {
    return VfsError.wrapIfNeeded(throwable);
  }

  /**
   * A bucket has no size limit.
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
      return getRoot().exists().syncAndGet();
    }
    catch (VfsError error)
    {
      return false;
    }
    catch (RuntimeException e)
    {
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
    return hasReadCapability();
  }

  @Override
  public StoreType getStoreType()
  {
    return mStoreType;
  }

  /**
   * The paths of the entries are object keys, as normalizePath gives them. A directory entry
   * deletes every key below it and then its marker. The entries that could not be deleted are
   * returned with the store's message.
   */
  @Override
  public BulkDeleteEntries delete(BulkDeleteEntries files)
  {
    BulkDeleteEntries failed = new BulkDeleteEntries();
    Iterator<BulkDeleteEntry> entries = files.entryIterator();
    while (entries.hasNext())
    {
      BulkDeleteEntry entry = entries.next();
      try
      {
        Iterator<String> keys;
        if (entry.isDirectory())
        {
          String directoryKey = entry.getPath().endsWith(SEPARATOR) ? entry.getPath() : entry.getPath() + SEPARATOR;
          keys = new IteratorAggregator<>(
            mClient.getKeysWithPrefixIncludeAllSubKeys(directoryKey),
            Collections.singletonList(directoryKey).iterator()
          );
        }
        else
        {
          keys = Collections.singletonList(entry.getPath()).iterator();
        }
        mClient.delete(keys);
      }
      catch (Exception e)
      {
        ZELog.powerstore.warn("Cannot delete " + entry.getPath() + " on bucket " + getBucketName() + ": " + e.getMessage());
        failed.add(entry.setMessage(e.getMessage()));
      }
    }
    return failed;
  }

  /**
   * The bucket, followed by the prefix when there is one: bucket "b" with prefix "x/y" gives
   * "b_x/y".
   */
  @Override
  public String getName()
  {
    return getBucketName()
      + (mPrefix.isEmpty() || mPrefix.equals(SEPARATOR) ? "" : "_" + mPrefix.replaceAll("^" + SEPARATOR, ""));
  }

  @Override
  public int getBulkDeleteSize()
  {
    return S3Client.DELETE_REQUEST_SIZE;
  }

  /**
   * The same bucket and settings, with the path added to the prefix.
   */
  @Override
  public ZxVFS subFS(String path)
  {
    return new S3FS(mClient, mTransferManager, mActivityManager, mEndPoint, mStoreType,
      mPrefix.concat(SEPARATOR).concat(path), mUseInfrequentAccess, mInfrequentAccessThreshold, mUseIntelligentTiering);
  }

  @Override
  public void startup()
  {
  }

  /**
   * Different buckets can be copied between by the store when one set of credentials reaches both.
   */
  @Override
  public boolean supportCopy(AbstractS3CompatibleFS destination)
  {
    return supportCopy() && destination instanceof S3FS && mClient.suitable(((S3FS) destination).getClient());
  }

  /**
   * The storage class of objects whose size is not known when they are started, the large ones
   * uploaded in parts.
   */
  public String getStorageClass()
  {
    return getStorageClassForObjectWithSize(Long.MAX_VALUE);
  }

  @Override
  public boolean useInfrequentAccess()
  {
    return mUseInfrequentAccess;
  }

  @Override
  public long getInfrequentAccessThreshold()
  {
    return mInfrequentAccessThreshold;
  }

  @Override
  public boolean useIntelligentTiering()
  {
    return mUseIntelligentTiering;
  }

  protected List<String> getParametersValues()
  {
    return Arrays.asList(getBucketName(), mEndPoint, mPrefix);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    S3FS that = (S3FS) o;
    return mClient.equals(that.mClient) && mPrefix.equals(that.mPrefix);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mClient, mPrefix);
  }

  @Override
  public String toString()
  {
    return String.format("s3(%s)", String.join(", ", getParametersValues()));
  }
}
