/*
 * Builds S3-compatible file-system clients for storage volumes and keeps one shared instance for
 * each distinct set of store options. Callers pass in a store descriptor, a bucket configuration
 * or a ready StoreOptions. Every route ends in the five-argument buildS3FS, which picks AlibabaFS,
 * MinIOFS or S3FS. On the way, the seven-argument overload turns the bucket's base path and the
 * volume prefix into the destination path, adding the local server id for non-centralized stores.
 * Only create(StoreOptions) consults the lock-guarded cache; every other entry point builds a new
 * instance on each call.
 */
package com.jalretia.lib.s3;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.alibaba.AlibabaFS;
import com.jalretia.lib.vfs.minio.MinIOFS;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.lib.vfs.s3.S3RegionUtils;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

public class S3FSFactory
{
  private final ActivityManager mActivityManager;
  private final Provisioning mProvisioning;
  /**
   * Guards mCache so that concurrent create calls with equal options build at most one instance
   * between them.
   */
  private final Lock         mLock;
  /**
   * Keyed by StoreOptions value equality, so two separately built but equal option objects share
   * one file system; the shown code only ever adds entries and never removes them.
   */
  private final HashMap<StoreOptions, AbstractS3CompatibleFS> mCache;
  /**
   * Held from construction; create(descriptor) searches its bucket configuration list on each
   * call.
   */
  private final GlobalConfig mGlobalConfig;

  @Inject
  public S3FSFactory(
    ActivityManager activityManager,
    Provisioning provisioning,
    ConfigProvider configProvider )
  {
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mCache = new HashMap<>();
    mLock = new ReentrantLock();
    mGlobalConfig = configProvider.getGlobalConfig();
  }

  /**
   * Builds without touching the cache, with infrequent access on, a 65536-byte threshold, no
   * intelligent tiering and an empty volume prefix, so a non-centralized store is placed directly
   * under base/serverId.
   */
  public AbstractS3CompatibleFS createIgnoreCache( S3BucketConfiguration s3BucketConfiguration, boolean isCentralized, StoreType storeType ) {
    return buildS3FS( s3BucketConfiguration, true, 65536, false, "", isCentralized, storeType);
  }

  public AbstractS3CompatibleFS create( final StoreOptions storeOptions )
  {
    // The containsKey check and the put run under one lock, so two threads with equal options
    // cannot both build and then overwrite each other's entry.
    mLock.lock();
    try {
      if ( !mCache.containsKey( storeOptions ) ) {
        AbstractS3CompatibleFS fs = buildS3FS( storeOptions );
        mCache.put( storeOptions, fs );
      }

      return mCache.get( storeOptions );
    } catch ( Exception e) {
      // Any failure while building, unchecked ones included, reaches the caller wrapped in a
      // RuntimeException; nothing is cached for that key, so a later call tries again.
      throw new RuntimeException( e );
    } finally {
      mLock.unlock();
    }
  }

  public AbstractS3CompatibleFS buildS3FS( final StoreOptions storeOptions ) {
    return buildS3FS( storeOptions.getS3BucketConfiguration(), storeOptions.useInfrequentAccess(), storeOptions.getInfrequentAccessThreshold(), storeOptions.useIntelligentTiering(), storeOptions.getServerPrefix(), storeOptions.isCentralized(), storeOptions.getStoreType());
  }

  /**
   * Joins the bucket's base path to the suffix with exactly one slash. Non-centralized: base
   * "data", prefix "v1" and server id "s1" give "data/v1-s1", and an empty prefix gives "data/s1".
   * Centralized stores leave out the server id, so base "data/" with prefix "v1" gives "data/v1",
   * and an empty prefix gives "data/".
   */
  private AbstractS3CompatibleFS buildS3FS(S3BucketConfiguration s3BucketConfiguration, boolean useInfrequentAccess, long infrequentAccessThreshold, boolean useIntelligentTiering, String volumePrefix, boolean isCentralized, StoreType storeType) {
    final String destinationPath;
    final String baseDestinationPath = s3BucketConfiguration.getDestinationPath();
    if (!isCentralized) {
      destinationPath =
        baseDestinationPath
        + (baseDestinationPath.endsWith( "/" ) ? "" : "/")
        + (volumePrefix.isEmpty() ? "" : volumePrefix + "-")
        + mProvisioning.getLocalServer().getId();
    } else {
      destinationPath = baseDestinationPath + (baseDestinationPath.endsWith( "/" ) ? "" : "/") + volumePrefix;
    }

    return buildS3FS( s3BucketConfiguration, useInfrequentAccess, infrequentAccessThreshold, useIntelligentTiering, destinationPath);
  }

  /**
   * The implementation is chosen from the store type held on the bucket configuration. A custom S3
   * endpoint uses the configured URL as its host; otherwise the client is built from the
   * configured region.
   */
  private AbstractS3CompatibleFS buildS3FS(S3BucketConfiguration s3BucketConfiguration, boolean useInfrequentAccess, long infrequentAccessThreshold, boolean useIntelligentTiering, String destinationPath)
  {
    StoreType storeType = s3BucketConfiguration.getStoreType();
    String accessKey = s3BucketConfiguration.getAccessKey();
    String secret = s3BucketConfiguration.getSecret();
    String bucketName = s3BucketConfiguration.getBucketName();
    String signatureVersion = s3BucketConfiguration.getSignatureVersion();

    // For custom endpoints, ALIBABA and MINIO get their own clients and every other type falls
    // through to S3FS with the configured signature version. The infrequent-access and tiering
    // settings are passed only on the non-custom S3FS path.
    if (s3BucketConfiguration.isCustomS3()) {
      String host = s3BucketConfiguration.getUrl();
      switch (storeType ) {
        case ALIBABA: {
          return new AlibabaFS(mActivityManager, accessKey, secret, bucketName, Optional.of(host), Optional.empty(), destinationPath);
        }
        case MINIO: {
          return new MinIOFS(mActivityManager, accessKey, secret, bucketName, host, destinationPath);
        }
        default: {
          return new S3FS(mActivityManager, accessKey, secret, bucketName, host, destinationPath, storeType, signatureVersion);
        }
      }
    } else {
      // Only S3FS gets the region converted through S3RegionUtils; AlibabaFS receives the raw
      // region string.
      String regionString = s3BucketConfiguration.getRegion();
      if (storeType.equals(StoreType.ALIBABA)) {
        return new AlibabaFS(mActivityManager, accessKey, secret, bucketName, Optional.empty(), Optional.of(regionString), destinationPath);
      }

      return new S3FS(mActivityManager, accessKey, secret, bucketName, S3RegionUtils.regionFromString(regionString), destinationPath, useInfrequentAccess, infrequentAccessThreshold, useIntelligentTiering);
    }
  }

  /**
   * Builds directly, bypassing the cache; intelligent tiering is always off for this descriptor
   * type.
   */
  public ZxVFS create( S3CompatibleStoreDescriptor storeDescriptor, S3BucketConfiguration s3BucketConfiguration ) {
    return buildS3FS( new StoreOptions(s3BucketConfiguration, storeDescriptor.getUseInfrequentAccess()
    , storeDescriptor.getInfrequentAccessThreshold(), false,
      storeDescriptor.getVolumePrefix(), storeDescriptor.isCentralized(), storeDescriptor.getType()) );
  }

  public ZxVFS create(NewS3StoreDescriptor storeDescriptor, S3BucketConfiguration s3BucketConfiguration ) {
    return buildS3FS( new StoreOptions( s3BucketConfiguration, storeDescriptor.getUseInfrequentAccess(),
      storeDescriptor.getInfrequentAccessThreshold(), storeDescriptor.useIntelligentTiering(),
      storeDescriptor.getVolumePrefix(), storeDescriptor.isCentralized(), storeDescriptor.getType() ) );
  }

  /**
   * Bucket configuration ids are matched ignoring case and the first match wins; an id with no
   * match raises UnsupportedOperationException.
   */
  public ZxVFS create( S3CompatibleStoreDescriptor storeDescriptor ) {
    Optional<S3BucketConfiguration> bucketConfiguration =
      mGlobalConfig.getS3BucketConfigurations().stream()
        .filter( i -> i.getUuid().equalsIgnoreCase( storeDescriptor.getBucketConfigurationId() ) )
        .findFirst();

    if ( !bucketConfiguration.isPresent() ) {
      throw new UnsupportedOperationException( "Unknown BucketConfigurationId " + storeDescriptor.getBucketConfigurationId() );
    }

    return create( storeDescriptor, bucketConfiguration.get() );
  }

  public ZxVFS create(NewS3StoreDescriptor storeDescriptor) {
    Optional<S3BucketConfiguration> bucketConfiguration =
      mGlobalConfig.getS3BucketConfigurations().stream()
        .filter( i -> i.getUuid().equalsIgnoreCase( storeDescriptor.getBucketConfigurationId() ) )
        .findFirst();

    if ( !bucketConfiguration.isPresent() ) {
      throw new UnsupportedOperationException( "Unknown BucketConfigurationId " + storeDescriptor.getBucketConfigurationId() );
    }

    return create( storeDescriptor, bucketConfiguration.get() );
  }
}
