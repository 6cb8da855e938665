/*
 * Reads S3-compatible store settings from a Container and writes the store type's name under
 * "storeType" at construction. Optional settings fall back to false, 0 and an empty volume prefix
 * when absent.
 */
package com.jalretia.lib.s3;

import com.jalretia.lib.Container;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class S3CompatibleStoreDescriptor extends StoreDescriptor<S3CompatibleStoreDescriptor> {

  public S3CompatibleStoreDescriptor(Container container, StoreType storeType) {
    super(container, storeType);
    mContainer.putString("storeType", storeType.name());
  }

  public String getBucketConfigurationId() {
    // Read with getString rather than an opt variant, so no default is supplied here.
    return mContainer.getString("bucketConfigurationId");
  }

  public boolean getUseInfrequentAccess() {
    return mContainer.optBoolean("useInfrequentAccess", false);
  }

  public long getInfrequentAccessThreshold() {
    return mContainer.optLong("infrequentAccessThreshold", 0);
  }

  public String getVolumePrefix() {
    return mContainer.optString("volumePrefix", "");
  }

  public static S3CompatibleStoreDescriptor fromContainer(Container container, StoreType storeType) {
    return new S3CompatibleStoreDescriptor(container, storeType);
  }
}
