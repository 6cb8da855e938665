/*
 * Builds the accessor for a store whose blobs sit under a local volume's root path. create looks
 * up the store's volume, asks the FSFactory for a VFS rooted there, and hands that VFS, a cache
 * over it and the injected services to a new VfsDirectFileStoreAccessor. As a singleton, the same
 * injected services go to every accessor it creates.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Store;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

/**
 * Builds the accessor of a store the host serves itself, a volume on the local disk: its blobs are
 * laid out by mailbox id under the volume's root path.
 */
@Singleton
public class VfsDirectFileStoreAccessorFactory
{
  /**
   * Passed unchanged to each accessor that create builds; create itself calls only mVolumeManager
   * and mFsFactory.
   */
  private final MailboxManager            mMailboxManager;
  private final BlobsRetentionHandler     mBlobsRetentionHandler;
  private final ConfigProvider            mConfigProvider;
  private final Provisioning              mProvisioning;
  private final GzipStreamWrapper         mGzipStreamWrapper;
  private final VolumeManager             mVolumeManager;
  private final MailboxIdStorePathBuilder mPathBuilder;
  private final FSFactory                 mFsFactory;

  @Inject
  public VfsDirectFileStoreAccessorFactory(
    MailboxManager mailboxManager,
    BlobsRetentionHandler blobsRetentionHandler,
    ConfigProvider configProvider,
    Provisioning provisioning,
    GzipStreamWrapper gzipStreamWrapper,
    VolumeManager volumeManager,
    MailboxIdStorePathBuilder pathBuilder,
    FSFactory fsFactory
  )
  {
    mMailboxManager = mailboxManager;
    mBlobsRetentionHandler = blobsRetentionHandler;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mGzipStreamWrapper = gzipStreamWrapper;
    mVolumeManager = volumeManager;
    mPathBuilder = pathBuilder;
    mFsFactory = fsFactory;
  }

  public StoreAccessor create(Store store)
  {
    // The store's volume id selects the volume whose root path becomes the base of the VFS.
    StoreVolume volume = mVolumeManager.getById(store.getVolumeId());
    ZxVFS vfs;
    try
    {
      // The root path is described as a file blob store, and that descriptor's container is what
      // the FSFactory opens.
      vfs = mFsFactory.build(FileBlobStoreDescriptor.build(new AbsolutePath(volume.getRootPath())).getContainer());
    }
    catch (ZxError zxError)
    {
      // Wrapping the checked ZxError lets create declare no exception; callers get a
      // RuntimeException with the ZxError as its cause.
      throw new RuntimeException(zxError);
    }
    // The cache and the accessor work on the same vfs instance, because the cache reads through an
    // FSProvider built over it.
    return new VfsDirectFileStoreAccessor(
      mMailboxManager,
      mBlobsRetentionHandler,
      mConfigProvider,
      mProvisioning,
      mGzipStreamWrapper,
      new DirectFileStoreCache(new FSProvider(vfs)),
      vfs,
      volume,
      mPathBuilder
    );
  }
}
