/*
 * Builds a Swift-backed container-based file system from a store descriptor. Each call copies
 * every connection setting from the descriptor into a new SwiftClient that shares the injected
 * activity manager, so separate file systems never share an account. The client is then wrapped
 * with the descriptor's volume name and the SWIFT store type.
 */
package com.tordara.jalretia.lib.vfs.swift;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFS;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class SwiftFSFactory {

  private final ActivityManager mActivityManager;

  @Inject
  public SwiftFSFactory(ActivityManager activityManager) {
    mActivityManager = activityManager;
  }

  public ContainerBasedObjectStorageFS create(SwiftStoreDescriptor storeDescriptor) {
    SwiftClient client = new SwiftClient(
      mActivityManager,
      storeDescriptor.getUrl(),
      storeDescriptor.getUsername(),
      storeDescriptor.getPassword(),
      storeDescriptor.getAuthenticationMethod(),
      storeDescriptor.getAuthenticationMethodScope(),
      storeDescriptor.getTenantId(),
      storeDescriptor.getTenantName(),
      storeDescriptor.getDomain(),
      storeDescriptor.getProxyHost(),
      storeDescriptor.getProxyPort(),
      storeDescriptor.getProxyUsername(),
      storeDescriptor.getProxyPassword(),
      storeDescriptor.getPublicHost(),
      storeDescriptor.getPrivateHost(),
      storeDescriptor.getRegion(),
      storeDescriptor.getMaxDeleteObjectsCount()
    );
    return new ContainerBasedObjectStorageFS(client, storeDescriptor.getVolumeName(), StoreType.SWIFT);
  }
}
