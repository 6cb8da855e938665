/*
 * Base for repositories that register one named data store, built by the given factory, with the
 * cluster service accessor, and later unregister it. The name is fixed at construction, so one
 * instance always registers and unregisters the same store.
 */
package com.jalretia.modules.mobile.services.abq.contracts;

import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;

public abstract class ABQStoreRepository
{
  private final String              storeName;
  private final DataStoreFactory    dataStoreFactory;
  private final ClusterServiceAccessor clusterServiceAccessor;

  public ABQStoreRepository(
    String storeName,
    DataStoreFactory dataStoreFactory,
    ClusterServiceAccessor clusterServiceAccessor
  )
  {
    this.storeName             = storeName;
    this.dataStoreFactory      = dataStoreFactory;
    this.clusterServiceAccessor = clusterServiceAccessor;
  }

  public void registerStore()
  {
    clusterServiceAccessor.registerStore(storeName, dataStoreFactory);
  }

  /**
   * Unregistering needs only the store name; the factory is passed on only by registerStore.
   */
  public void unregisterStore()
  {
    clusterServiceAccessor.unRegisterStore(storeName);
  }
}
