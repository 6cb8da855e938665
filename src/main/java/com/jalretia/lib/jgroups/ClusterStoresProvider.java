package com.jalretia.lib.jgroups;

import com.jalretia.modules.config.ClusterStore;

import java.util.Collection;

/**
 * Gives every store registered in the config cluster.
 */
public interface ClusterStoresProvider {
  Collection<ClusterStore> getAllStores();
}
