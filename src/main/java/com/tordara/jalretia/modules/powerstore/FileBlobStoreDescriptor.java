/*
 * Describes a local file-system store whose only specific setting is the volume root path kept in
 * the container; the parent constructor tags the container with the LOCAL type.
 */
package com.tordara.jalretia.modules.powerstore;

import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.jalretia.lib.vfs.AbsolutePath;

public class FileBlobStoreDescriptor extends StoreDescriptor<FileBlobStoreDescriptor> {
  public static final String VOLUME_ROOT_PATH = "volumeRootPath";

  protected FileBlobStoreDescriptor(IContainer container) {
    super(container, StoreType.LOCAL);
  }

  private String getVolumePath() {
    return mContainer.get(VOLUME_ROOT_PATH);
  }

  /**
   * Creates a fresh container holding just the path string, so the result carries only the root
   * path and the store type.
   */
  public static FileBlobStoreDescriptor build(AbsolutePath path) {
    IContainer container = new Container();
    container.put(VOLUME_ROOT_PATH, IContainer.Value.from(path.toString()));
    return FileBlobStoreDescriptor.fromContainer(container);
  }

  public static FileBlobStoreDescriptor fromContainer(IContainer container) {
    return new FileBlobStoreDescriptor(container);
  }

}
