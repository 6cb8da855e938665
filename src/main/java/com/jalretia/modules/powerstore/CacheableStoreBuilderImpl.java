/*
 * Builds a Store for a volume of one configured object store, with the descriptor supplied per
 * instance through assisted injection and the other collaborators injected by Guice. make() looks
 * the volume up, builds an accessor from the descriptor and the volume, and wraps that accessor as
 * the returned Store.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.CacheableStoreBuilder;
import org.openzal.zal.Store;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class CacheableStoreBuilderImpl implements CacheableStoreBuilder {

  private final StoreAccessorFactory        mStoreAccessorFactory;
  private final VolumeManager               mVolumeManager;
  private final StoreAccessorWrapperFactory mStoreAccessorWrapperFactory;
  private final StoreDescriptor             mStoreDescriptor;

  @Inject
  public CacheableStoreBuilderImpl(
    StoreAccessorFactory storeAccessorFactory,
    VolumeManager volumeManager,
    StoreAccessorWrapperFactory storeAccessorWrapperFactory,
    @Assisted StoreDescriptor storeDescriptor
  ) {
    mStoreAccessorFactory = storeAccessorFactory;
    mVolumeManager = volumeManager;
    mStoreAccessorWrapperFactory = storeAccessorWrapperFactory;
    mStoreDescriptor = storeDescriptor;
  }

  public Store make(String volumeId) {
    StoreVolume volume = mVolumeManager.getById(volumeId);

    // Only the listed object-store types are supported; any other descriptor type throws a
    // RuntimeException with no message, after the volume lookup has already run.
    switch (mStoreDescriptor.getType()){
      case S3:
      case EMC:
      case SCALITY_S3:
      case CLOUDIAN:
      case SWIFT:
      case OPENIO:
      case CEPH:
      case YANDEX:
      case ALIBABA:
      case CUSTOM_S3:
      case MINIO:
      case SPROXYD:
        return mStoreAccessorWrapperFactory.create(
          mStoreAccessorFactory.build(mStoreDescriptor, volume));
      default:
        throw new RuntimeException();
    }
  }
}
