package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Store;

/**
 * A store accessor handed to the host's store manager as one of its stores, so that the volume
 * the accessor serves can be registered there. StoreAccessorProvider unwraps it again.
 */
public class StoreAccessorWrapper extends Store
{
  private final StoreAccessor mStoreAccessor;

  @Inject
  public StoreAccessorWrapper(@Assisted StoreAccessor storeAccessor)
  {
    mStoreAccessor = storeAccessor;
  }

  public StoreAccessor toStoreAccessor()
  {
    return mStoreAccessor;
  }

  public String getVolumeId()
  {
    return mStoreAccessor.getVolumeId();
  }
}
