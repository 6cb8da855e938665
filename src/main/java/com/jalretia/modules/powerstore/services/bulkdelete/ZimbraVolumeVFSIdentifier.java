/*
 * Names a mail volume's file system by volume id and builds it from the store accessor for that
 * volume.
 */
package com.jalretia.modules.powerstore.services.bulkdelete;

import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

/**
 * The file system of a mail volume, by volume id.
 */
public class ZimbraVolumeVFSIdentifier extends VFSIdentifier
{
  private final String mVolumeId;

  public ZimbraVolumeVFSIdentifier(String volumeId)
  {
    // Two instances with the same volume id have equal keys, so BulkDeleteService gives them one
    // pending set and one cached file system.
    super("volume:" + volumeId);
    mVolumeId = volumeId;
  }

  @Override
  public ZxVFS buildVfs(StoreAccessorProvider storeAccessorProvider, ConfigProvider configProvider, FSFactory fsFactory)
  {
    return storeAccessorProvider.get(mVolumeId).getVfs();
  }
}
