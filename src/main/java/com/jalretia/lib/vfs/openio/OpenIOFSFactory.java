package com.jalretia.lib.vfs.openio;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFS;
import com.tordara.jalretia.lib.vfs.openio.OpenIOClient;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Builds the file system of an OpenIO store, with a new client on every call.
 */
public class OpenIOFSFactory
{
  private final ActivityManager mActivityManager;

  @Inject
  public OpenIOFSFactory(ActivityManager activityManager)
  {
    mActivityManager = activityManager;
  }

  /**
   * The optional "ecd" setting is passed to the client only when the descriptor has it.
   */
  public ContainerBasedObjectStorageFS create(OpenIOStoreDescriptor storeDescriptor)
  {
    Optional<String> ecd = storeDescriptor.getContainer().has("ecd")
      ? Optional.of(storeDescriptor.getContainer().getString("ecd"))
      : Optional.<String>empty();

    OpenIOClient client = new OpenIOClient(
      mActivityManager,
      storeDescriptor.getAccount(),
      storeDescriptor.getNamespace(),
      storeDescriptor.getUrl(),
      storeDescriptor.getProxyPort(),
      storeDescriptor.getAccountPort(),
      ecd
    );
    return new ContainerBasedObjectStorageFS(client, storeDescriptor.getVolumeName(), StoreType.OPENIO);
  }
}
