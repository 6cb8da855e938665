package com.jalretia.lib.vfs;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIContext;

/**
 * Builds the description of a volume from the parameters of a request, in the form FSFactory
 * builds a file system from.
 */
public class VolumeUtils
{
  /**
   * The request's parameters as they were sent: "storeType" chooses the store, and the other keys
   * are the ones the store needs ("volumeRootPath" for a local folder, "bucketConfigurationId" or
   * the bucket settings for the object stores).
   */
  public Container createVolumeDescriptor(ZEPAPIContext context)
  {
    return ZEUtils.buildContainer(context.getOriginalParameters());
  }
}
