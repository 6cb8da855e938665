/*
 * Describes a local-disk blob store as a container tagged StoreType.LOCAL, whose "volumeRootPath"
 * entry holds the volume's root directory.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.vfs.AbsolutePath;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class FileBlobStoreDescriptor extends StoreDescriptor<FileBlobStoreDescriptor> {

  public static final String VOLUME_ROOT_PATH = "volumeRootPath";

    protected FileBlobStoreDescriptor( Container container )
    {
        super(container, StoreType.LOCAL);
    }

    private String getVolumePath() {
        return mContainer.getString("volumeRootPath");
    }

    public static FileBlobStoreDescriptor build(AbsolutePath path) {
        Container container = new ContainerImpl();
        // Writes the key FSFactory reads to root the local VFS, the same text the VOLUME_ROOT_PATH
        // constant holds.
        container.putString("volumeRootPath", path.toString());
        return fromContainer(container);
    }

    public static FileBlobStoreDescriptor fromContainer(Container container) {
        return new FileBlobStoreDescriptor(container);
    }
}
