/*
 * Rebuilds a saved store container into a descriptor chosen by its store-type field, using the
 * fromContainer of the matching descriptor class.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

import javax.annotation.Nullable;

/**
 * Turns the stores saved in a server's configuration back into their descriptors.
 */
public class ConfigUtils
{
  /**
   * The descriptor of the store type the container names, or null when it names none.
   */
  @Nullable
  public static StoreDescriptor buildStoreDescriptor(Container container)
  {
    if (container == null || !container.has(StoreDescriptor.STORE_TYPE))
    {
      return null;
    }
    StoreType storeType = StoreType.fromString(container.getString(StoreDescriptor.STORE_TYPE));
    // LOCAL, OPENIO, SWIFT, S3 and SPROXYD each have their own descriptor class.
    switch (storeType)
    {
      case LOCAL:
        return FileBlobStoreDescriptor.fromContainer(container);
      case OPENIO:
        return OpenIOStoreDescriptor.fromContainer(container);
      case SWIFT:
        return SwiftStoreDescriptor.fromContainer(container);
      case S3:
        return NewS3StoreDescriptor.fromContainer(container);
      case SPROXYD:
        return GenericStoreDescriptor.fromContainer(container);
      default:
        // Every type without its own case lands here and is built as S3-compatible, with the
        // parsed type passed along; a new store type takes this path unless a case is added above.
        return S3CompatibleStoreDescriptor.fromContainer(container, storeType);
    }
  }
}
