package com.jalretia.modules.config;

import com.google.inject.Singleton;
import com.jalretia.lib.ZEConfig;

/**
 * Makes the store that ClusterServiceAccessor.registerStore keeps for a scope, kept in
 * stores/&lt;scope&gt;.json of the program's config directory.
 */
@Singleton
public class DataStoreFactory
{
  public ClusterStore create(String scope)
  {
    return new ClusterStore(scope, ZEConfig.getFile("stores/" + scope + ".json"));
  }
}
