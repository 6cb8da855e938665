/*
 * Turns a Swift store descriptor into a container-based object storage file system. Every client
 * setting the descriptor holds is passed to a new SwiftClient, which is then paired with the
 * descriptor's volume name and the SWIFT store type.
 */
package com.jalretia.lib.vfs.swift;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFS;
import com.tordara.jalretia.lib.vfs.swift.SwiftClient;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Builds the file system of a Swift store, with a new client on every call.
 */
public class SwiftFSFactory
{
  private final ActivityManager mActivityManager;

  @Inject
  public SwiftFSFactory(ActivityManager activityManager)
  {
    mActivityManager = activityManager;
  }

  public ContainerBasedObjectStorageFS create(SwiftStoreDescriptor storeDescriptor)
  {
    // A new client is built on each call, so file systems from this factory share no client. The
    // optional settings go through as Optionals, without defaults filled in here.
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
    // The volume name and store type come with the client built from the same descriptor.
    return new ContainerBasedObjectStorageFS(client, storeDescriptor.getVolumeName(), StoreType.SWIFT);
  }
}
