/*
 * Builds one StoreAccessorImpl for a store descriptor and volume. Every accessor shares the
 * injected singleton services, gets a filesystem from FSFactory for the descriptor's container,
 * and gets a path builder matching whether the store is centralized.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;

@Singleton
public class StoreAccessorFactory
{
  private final MailboxManager       mMailboxManager;
  private final BlobsRetentionHandler mBlobsRetentionService;
  private final StorePathBuilderProvider mStorePathBuilderProvider;
  private final ConfigProvider        mConfigProvider;
  private final Provisioning          mProvisioning;
  private final GzipStreamWrapper     mGzipStreamWrapper;
  private final LocalStoreCache       mLocalStoreCache;
  private final FSFactory             mFsFactory;


  @Inject
  public StoreAccessorFactory(
    FSFactory fsFactory,
    MailboxManager mailboxManager,
    BlobsRetentionHandler blobsRetentionService,
    StorePathBuilderProvider storePathBuilderProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    GzipStreamWrapper gzipStreamWrapper,
    LocalStoreCache localStoreCache
  ){
    mFsFactory = fsFactory;
    mMailboxManager = mailboxManager;
    mBlobsRetentionService = blobsRetentionService;
    mStorePathBuilderProvider = storePathBuilderProvider;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mGzipStreamWrapper = gzipStreamWrapper;
    mLocalStoreCache = localStoreCache;
  }

  /**
   * Each call makes a new accessor; nothing is cached here, so callers that want reuse must keep
   * the result.
   */
  public StoreAccessorImpl build(StoreDescriptor storeDescriptor, StoreVolume volume)
  {
    try
    {
      // The centralized flag selects the path builder, and the container alone selects the
      // filesystem that FSFactory builds.
      return new StoreAccessorImpl(
        mMailboxManager,
        mBlobsRetentionService,
        mConfigProvider,
        mProvisioning,
        mGzipStreamWrapper,
        mLocalStoreCache,
        mFsFactory.build( storeDescriptor.getContainer() ),
        volume,
        mStorePathBuilderProvider.get( storeDescriptor.isCentralized() )
      );
    }
    catch ( ZxError zxError )
    {
      // A ZxError raised while building is wrapped in an unchecked RuntimeException, so build
      // declares no checked exception; callers that want the ZxError must unwrap it from the
      // cause.
      throw new RuntimeException( zxError );
    }
  }
}
