/*
 * Builds the Store for one volume by looking the volume up by id, creating an S3 store accessor
 * from the injected S3StoreDescriptor and that volume, and wrapping it with the
 * StoreAccessorWrapperFactory. Guice injects the factories and VolumeManager, while the descriptor
 * comes from the assisted factory's create call.
 */
package com.jalretia.lib.s3;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.modules.powerstore.StoreAccessorWrapperFactory;

import org.openzal.zal.CacheableStoreBuilder;
import org.openzal.zal.Store;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class S3CacheableStoreBuilder implements CacheableStoreBuilder {
  private final S3StoreAccessorFactory mS3StoreAccessorFactory;
  private final VolumeManager mVolumeManager;
  private final StoreAccessorWrapperFactory mStoreAccessorWrapperFactory;
  private final S3StoreDescriptor mS3StoreDescriptor;

  @Inject
  public S3CacheableStoreBuilder(
      S3StoreAccessorFactory s3StoreAccessorFactory,
      VolumeManager volumeManager,
      StoreAccessorWrapperFactory storeAccessorWrapperFactory,
      @Assisted  S3StoreDescriptor s3StoreDescriptor
  ){
    this.mS3StoreAccessorFactory = s3StoreAccessorFactory;
    this.mVolumeManager = volumeManager;
    this.mStoreAccessorWrapperFactory = storeAccessorWrapperFactory;
    this.mS3StoreDescriptor = s3StoreDescriptor;
  }

  /**
   * The volume id must be known to the VolumeManager, since the looked-up volume goes straight
   * into the accessor factory.
   */
  public Store make( String volumeId ){
    final StoreVolume volume = mVolumeManager.getById( volumeId );
    return mStoreAccessorWrapperFactory.create(
        mS3StoreAccessorFactory.build( mS3StoreDescriptor, volume )
    );
  }
}
