/*
 * Builds a container-based object storage file system for an OpenIO store from its descriptor.
 * Each call creates a new OpenIOClient that uses the factory's shared ActivityManager.
 */
package com.tordara.jalretia.lib.vfs.openio;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFS;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class OpenIOFSFactory {

    private final ActivityManager mActivityManager;

    @Inject
    public OpenIOFSFactory(ActivityManager activityManager) {
        mActivityManager = activityManager;
    }

    public ContainerBasedObjectStorageFS create(OpenIOStoreDescriptor storeDescriptor) {
        Optional<String> ecd = Optional.empty();
        // The ecd setting is optional; when the descriptor's container has no "ecd" key, the
        // client keeps its default.
        if (storeDescriptor.getContainer().has("ecd")) {
            ecd = Optional.of(storeDescriptor.getContainer().get("ecd"));
        }

        OpenIOClient client = new OpenIOClient(
                mActivityManager,
                storeDescriptor.getAccount(),
                storeDescriptor.getNamespace(),
                storeDescriptor.getUrl(),
                storeDescriptor.getProxyPort(),
                storeDescriptor.getAccountPort(),
                ecd);

        // The volume name and the OPENIO store type label the resulting file system.
        return new ContainerBasedObjectStorageFS(client, storeDescriptor.getVolumeName(), StoreType.OPENIO);
    }
}
