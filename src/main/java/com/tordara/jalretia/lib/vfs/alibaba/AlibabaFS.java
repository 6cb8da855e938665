/*
 * Builds and exposes a file system backed by Alibaba OSS. The constructor picks the protocol and
 * endpoint from the optional URL or region, configures the SDK client, and wraps it in the
 * AlibabaClient that every other operation uses. Paths are rooted at an optional prefix, and
 * getRoot creates the root marker object when that prefix does not exist yet. Bulk delete expands
 * directory entries into their sub-keys, sends all keys through the client in batches, and maps
 * failed keys back to the given entries.
 */
package com.tordara.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.s3.S3Error;
import com.tordara.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * S3-compatible file system backed by Alibaba OSS.
 */

public class AlibabaFS extends AbstractS3CompatibleFS {

  ///////////////////////
  // Fields
  ///////////////////////

  public static final String SEPARATOR = "/";

  private final static int MAX_CONNECTIONS = 100;
  private final static int MAX_RETRY = 10;

  protected final AlibabaClient mClient;
  private final String mPrefix;
  private final ActivityManager mActivityManager;
  private final String mEndPoint;
  private final long mInfrequentAccessThreshold;
  private final boolean mUseInfrequentAccess;
  private final boolean mIntelligentTiering;

  @Override
  public AlibabaClient getClient() {
    return mClient;
  }

  private static final String ENDPOINT_OSS_PREFIX = "oss-";
  private static final String ENDPOINT_SUFFIX = ".aliyuncs.com";

  private com.aliyun.oss.common.comm.Protocol getProtocolFromURL(final Optional<String> url) {
    if (!url.isPresent()) {
      return com.aliyun.oss.common.comm.Protocol.HTTPS;
    }

    final String urlValue = url.get();
    if (urlValue.toLowerCase().startsWith("https://")) {
      return com.aliyun.oss.common.comm.Protocol.HTTPS;
    } else if (urlValue.toLowerCase().startsWith("http://")) {
      return com.aliyun.oss.common.comm.Protocol.HTTP;
    } else {
      throw new UnsupportedOperationException(url + " protocol is not supported");
    }
  }

  public AlibabaFS(
    final ActivityManager activityManager,
    final String accessKey,
    final String secret,
    final String bucketName,
    final Optional<String> url,
    final Optional<String> region,
    final String prefix) {
    mActivityManager = activityManager;
    mInfrequentAccessThreshold = 0;
    mUseInfrequentAccess = false;
    mIntelligentTiering = false;

    // The SDK client allows up to 100 pooled connections and retries a failed request up to 10
    // times.
    final ClientConfiguration clientConfiguration = new ClientConfiguration();
    clientConfiguration.setMaxConnections(MAX_CONNECTIONS);
    clientConfiguration.setProtocol(getProtocolFromURL(url));
    clientConfiguration.setMaxErrorRetry(MAX_RETRY);

    // An explicit URL takes precedence over the region, and with neither one the constructor
    // throws.
    if (url.isPresent()) {
      mEndPoint = url.get();
    } else if (region.isPresent()){
      mEndPoint = buildEndPoint(region.get());
    } else {
      throw new RuntimeException("Alibaba volume configurations require either endpoint URL or region");
    }

    final OSSClient alibabaClient = new OSSClient(mEndPoint, accessKey, secret,
      clientConfiguration);
    // Only the resolved endpoint reaches the SDK, but the given URL and region are passed on as
    // well, for the client's equality check.
    this.mClient = new AlibabaClient(alibabaClient, bucketName, accessKey, secret, url, region);
    mPrefix = prefix;
  }

  private static String buildEndPoint(final String region) {
    final StringBuilder sb = new StringBuilder();
    sb.append("https://");
    if (!region.startsWith(ENDPOINT_OSS_PREFIX)) {
      sb.append(ENDPOINT_OSS_PREFIX);
    }
    sb.append(region).append(ENDPOINT_SUFFIX);
    return sb.toString();
  }

  ///////////////////////
  // Public APIs
  ///////////////////////

  @Override
  public AlibabaDirectory getRoot() {
    try {
      final AbsolutePath rootPath;
      // An empty prefix roots paths at the bucket itself.
      if (mPrefix.isEmpty()) {
        rootPath = new RootPath();
      } else {
        rootPath = new RootPath(mPrefix);
      }
      final AlibabaDirectory root = new AlibabaDirectory(this, rootPath);

      // Only a prefixed root needs a marker object, so on every call its existence is checked and
      // a missing one is created, while an empty or separator-only root is never checked; any
      // failure is rethrown unchecked.
      if (!root.getPath().toString().equals("") && !root.getPath().toString().equals(SEPARATOR)
        && !(Boolean) root.exists().syncAndGet()) {
        root.create().syncAndGet();
      }
      return root;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public ActivityManager getActivityManager() {
    return mActivityManager;
  }

  /**
   * Space on the bucket is not limited.
   *
   * @return Long.MAX_VALUE
   */
  @Override
  public long getAvailableSpace() {
    return Long.MAX_VALUE;
  }

  /**
   * Reading and writing are both judged by whether the root exists, and a VfsError during that
   * check counts as no capability.
   */
  @Override
  public boolean hasReadCapability() {
    try {
      return (Boolean) getRoot().exists().syncAndGet();
    } catch (VfsError vfsError) {
      return false;
    }
  }

  @Override
  public boolean hasWriteCapability() {
    try {
      return (Boolean) getRoot().exists().syncAndGet();
    } catch (VfsError vfsError) {
      return false;
    }
  }

  @Override
  public StoreType getStoreType() {
    return StoreType.ALIBABA;
  }

  @Override
  public IContainerList<IContainer> delete(final IContainerList<IContainer> files) {

    final Iterator<IContainer> iterator = files.iterator();
    Collection<String> notDeletedObjects = new HashSet<>();
    IContainerList<IContainer> bulkDeleteEntries = new ContainerList<>();

    // The anonymous iterator yields one key per entry, and after a directory entry's own path it
    // yields the keys the client lists under that path, so a directory and its contents go out in
    // the same batches.
    notDeletedObjects =
      mClient.deleteAndGetNotDeleted(new Iterator<String>() {

        public Iterator<String> currentDirectoryIterator = Collections.emptyIterator();

        @Override
        public boolean hasNext() {
          return currentDirectoryIterator.hasNext() || iterator.hasNext();
        }

        @Override
        public String next() {
          // Pending sub-keys of the last directory are drained before the next entry is taken.
          if (currentDirectoryIterator.hasNext()) {
            return currentDirectoryIterator.next();
          } else {
            IContainer entry = iterator.next();
            if (entry.getOrDefault("isDirectory", false)) {
              currentDirectoryIterator =
                getClient().getKeysWithPrefixIncludeAllSubKeys(entry.get("path"));
            }
            return entry.get("path");
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      });

    // Each key that failed is logged and mapped back to the first entry with that exact path,
    // which is returned; a failed sub-key that matches no entry is only logged.
    notDeletedObjects.forEach(notDeletedObjectKey -> {
      ZELog.powerstore.warn("Cannot delete object " + notDeletedObjectKey + " on bucket " + getBucketName());
      final Optional<IContainer> notDeletedEntry =
        files
          .stream()
          .filter(
            it -> it.get("path").equals(notDeletedObjectKey)
          )
          .findFirst();
      notDeletedEntry
        .ifPresent(bulkDeleteEntries::add);
    });
    return bulkDeleteEntries;
  }

  @Override
  public String getName() {
    // Names the store after its bucket, plus an underscore and the prefix with one leading slash
    // removed: bucket media with prefix /photos gives media_photos, and an empty or / prefix gives
    // media.
    return mClient.getBucketName() +
      ((mPrefix.isEmpty() || mPrefix.equals(SEPARATOR)) ? "" :
        "_" + mPrefix.replaceAll("^" + SEPARATOR, "")
      );
  }

  @Override
  public int getBulkDeleteSize() {
    // Matches the 1000-key batches that AlibabaClient sends per delete request.
    return 1000;
  }

  @Override
  public String normalizePath(final com.jalretia.lib.vfs.AbsolutePath absolutePath) {
    return absolutePath.toRelative().toString();
  }

  @Override
  public ZxVFS subFS(final String path) {
    throw new UnsupportedOperationException();
  }

  private static final long MILLIS_3_MONTH = TimeUnit.DAYS.toMillis(90L);

  @Override
  public void startup() {
    return;
  }

  public void empty() {
    // Deletes the current objects under the prefix, except the prefix key itself, and leaves older
    // versions in place.
    mClient.emptyBucket(mPrefix, false);
  }

  public void createBucket() {
    mClient.createBucket();
  }

  @Override
  public VfsError wrapException(final Throwable ex) {
    // Rethrowing lets the catch order sort the throwable: an S3Error is returned unchanged, and
    // anything else is wrapped in a new S3Error.
    try {throw ex;}
    catch (final S3Error error) {return error;}
    catch (final Throwable throwable) {return new S3Error(throwable);}
  }

  @Override
  public String getBucketName() {
    return mClient.getBucketName();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final AlibabaFS alibabaFS = (AlibabaFS) o;

    // Two file systems are equal when prefix and endpoint match, and hashCode uses the same two
    // fields; bucket and credentials take no part.
    if (mPrefix != null ? !mPrefix.equals(alibabaFS.mPrefix) : alibabaFS.mPrefix != null) {
      return false;
    }
    return mEndPoint != null ? mEndPoint.equals(alibabaFS.mEndPoint) :
      ((alibabaFS.mEndPoint == null));
  }

  @Override
  public int hashCode() {
    int result = mPrefix != null ? mPrefix.hashCode() : 0;
    result = 31 * result + (mEndPoint != null ? mEndPoint.hashCode() : 0);
    return result;
  }

  /**
   * The constructor fixes this at false, with the threshold at 0 and intelligent tiering off.
   */
  public boolean useInfrequentAccess() {
    return mUseInfrequentAccess;
  }

  public long getInfrequentAccessThreshold() {
    return mInfrequentAccessThreshold;
  }

  public boolean useIntelligentTiering() {
    return mIntelligentTiering;
  }


  public enum Protocol  {
    HTTP, HTTPS
  }
}
