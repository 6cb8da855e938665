package com.jalretia.modules.powerstore.services.bulkdelete;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

/**
 * Names a file system whose deletes are gathered by BulkDeleteService. Two identifiers with the
 * same key name the same file system.
 */
public abstract class VFSIdentifier
{
  private final String mKey;

  protected VFSIdentifier(String key)
  {
    mKey = key;
  }

  /**
   * Builds the file system from the current configuration.
   */
  public abstract ZxVFS buildVfs(StoreAccessorProvider storeAccessorProvider, ConfigProvider configProvider, FSFactory fsFactory) throws ZxError;

  @Override
  public boolean equals(Object o)
  {
    return o instanceof VFSIdentifier && mKey.equals(((VFSIdentifier) o).mKey);
  }

  @Override
  public int hashCode()
  {
    return mKey.hashCode();
  }

  @Override
  public String toString()
  {
    return mKey;
  }
}
