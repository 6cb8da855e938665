package com.jalretia.modules.config;

import com.google.inject.Singleton;

/**
 * Makes the store that ClusterServiceAccessor.registerStore keeps for a scope.
 */
@Singleton
public class DataStoreFactory
{
  public ClusterStore create(String scope)
  {
    return new ClusterStore(scope);
  }
}
