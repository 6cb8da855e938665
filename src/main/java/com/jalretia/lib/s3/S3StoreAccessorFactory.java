/*
 * Turns stored S3 descriptors into file-system clients; for the deprecated descriptor it builds a
 * full StoreAccessorImpl for a mail store volume instead. Each build resolves a bucket
 * configuration and combines it with the descriptor's settings into StoreOptions. It then records
 * the cached instance from S3FSFactory.create in mStores under those options. The
 * StoreAccessorImpl path hands that recorded instance to the accessor, while the two methods that
 * return a file system return a new instance built by S3FSFactory.buildS3FS.
 */
package com.jalretia.lib.s3;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.LocalStoreCache;
import com.jalretia.modules.powerstore.StoreAccessorImpl;
import com.jalretia.modules.powerstore.StorePathBuilderProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;

@Singleton
public class S3StoreAccessorFactory
{
  /**
   * Keyed by StoreOptions value equality and filled from S3FSFactory.create, which keeps its own
   * cache under the same keys; the shown code never removes entries.
   */
  private final Map<StoreOptions, AbstractS3CompatibleFS> mStores;
  private final S3FSFactory                          mS3FSFactory;
  private final MailboxManager                       mMailboxManager;
  private final BlobsRetentionHandler                mBlobsRetentionService;
  private final StorePathBuilderProvider             mStorePathBuilderProvider;
  private final Provisioning                         mProvisioning;
  private final GzipStreamWrapper                    mGzipStreamWrapper;
  private final LocalStoreCache                      mLocalStoreCache;
  private final ConfigProvider mConfigProvider;

  @Inject
  public S3StoreAccessorFactory(
    ConfigProvider configProvider,
    S3FSFactory s3FSFactory,
    MailboxManager mailboxManager,
    BlobsRetentionHandler blobsRetentionService,
    StorePathBuilderProvider storePathBuilderProvider,
    Provisioning provisioning,
    GzipStreamWrapper gzipStreamWrapper,
    LocalStoreCache localStoreCache )
  {
    mConfigProvider = configProvider;
    mS3FSFactory = s3FSFactory;
    mMailboxManager = mailboxManager;
    mBlobsRetentionService = blobsRetentionService;
    mStorePathBuilderProvider = storePathBuilderProvider;
    mProvisioning = provisioning;
    mGzipStreamWrapper = gzipStreamWrapper;
    mLocalStoreCache = localStoreCache;
    mStores = new HashMap<>();
  }

  /**
   * Legacy descriptors are always treated as non-centralized plain S3 without intelligent tiering,
   * so their destination path includes the local server id.
   */
  public StoreAccessorImpl build( S3StoreDescriptor s3StoreDescriptor, StoreVolume volume )
  {
    S3BucketConfiguration s3BucketConfiguration = getS3Credentials( s3StoreDescriptor.getBucketConfigurationId() );

    StoreOptions storeOptions = new StoreOptions( s3BucketConfiguration, s3StoreDescriptor.getUseInfrequentAccess(),
      s3StoreDescriptor.getInfrequentAccessThreshold(), false, s3StoreDescriptor.getVolumePrefix(), false, StoreType.S3);

    if ( !mStores.containsKey( storeOptions ) ) {
      mStores.put( storeOptions, mS3FSFactory.create(storeOptions) );
    }

    return new StoreAccessorImpl(
      mMailboxManager,
      mBlobsRetentionService,
      mConfigProvider,
      mProvisioning,
      mGzipStreamWrapper,
      mLocalStoreCache,
      mStores.get( storeOptions ),
      volume,
      mStorePathBuilderProvider.get( false ) );
  }

  /**
   * Here centralization and store type come from the descriptor, unlike the legacy build, which
   * fixes both.
   */
  public AbstractS3CompatibleFS build(S3CompatibleStoreDescriptor s3StoreDescriptor) {
    S3BucketConfiguration s3BucketConfiguration = getS3Credentials( s3StoreDescriptor.getBucketConfigurationId() );

    StoreOptions storeOptions = new StoreOptions( s3BucketConfiguration, s3StoreDescriptor.getUseInfrequentAccess(),
        s3StoreDescriptor.getInfrequentAccessThreshold(), false, s3StoreDescriptor.getVolumePrefix(), s3StoreDescriptor.isCentralized(), s3StoreDescriptor.getType());

    if ( !mStores.containsKey( storeOptions ) ) {
      mStores.put( storeOptions, mS3FSFactory.create( storeOptions ) );
    }

    return mS3FSFactory.buildS3FS( storeOptions );
  }

  public AbstractS3CompatibleFS build(NewS3StoreDescriptor s3StoreDescriptor) {
    S3BucketConfiguration s3BucketConfiguration;
    Container container = s3StoreDescriptor.getContainer();
    // When the descriptor's container has no bucketConfigurationId, the access key, secret,
    // bucket, region and optional destination path (empty by default) are read from the container
    // itself. They are wrapped in a new configuration with a random id and the HTTPS protocol.
    if(container.has( "bucketConfigurationId" )) {
      s3BucketConfiguration = getS3Credentials( s3StoreDescriptor.getBucketConfigurationId() );
    } else {
      s3BucketConfiguration =
        new S3BucketConfiguration(
          UUID.randomUUID().toString(),
          container.getString( "accessKey" ),
          container.getString( "secret" ),
          container.getString( "bucketName" ),
          container.optString( "destinationPath", "" ),
          S3FS.Protocol.HTTPS,
          container.getString( "region" ),
          null,
          s3StoreDescriptor.getType()
        );
    }

    StoreOptions storeOptions = new StoreOptions( s3BucketConfiguration, s3StoreDescriptor.getUseInfrequentAccess(),
        s3StoreDescriptor.getInfrequentAccessThreshold(), s3StoreDescriptor.useIntelligentTiering(),
        s3StoreDescriptor.getVolumePrefix(), s3StoreDescriptor.isCentralized(), s3StoreDescriptor.getType());

    if ( !mStores.containsKey( storeOptions ) ) {
      mStores.put( storeOptions, mS3FSFactory.create( storeOptions ) );
    }

    return mS3FSFactory.buildS3FS( storeOptions );
  }

  /**
   * Matches the id exactly, case included, and returns the first hit; an unknown id fails with a
   * RuntimeException that names it.
   */
  private S3BucketConfiguration getS3Credentials( final String bucketConfigurationId ) {
    final Collection<S3BucketConfiguration> s3BucketConfigurationList
      = mConfigProvider.getGlobalConfig().getS3BucketConfigurations();

    for( S3BucketConfiguration s3BucketConfiguration : s3BucketConfigurationList ) {
      if ( bucketConfigurationId.equals( s3BucketConfiguration.getUuid() ) ) {
        return s3BucketConfiguration;
      }
    }

    throw new RuntimeException(  "Unknown S3 bucket configuration identified by " + bucketConfigurationId );
  }

}
