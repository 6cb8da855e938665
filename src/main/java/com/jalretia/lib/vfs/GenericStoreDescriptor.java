package com.jalretia.lib.vfs;

import com.jalretia.lib.Container;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * A store described by a saved store configuration: the container names the configuration by id,
 * and its store type is the one the container holds.
 */
public class GenericStoreDescriptor extends StoreDescriptor<GenericStoreDescriptor>
{
  public static final String VOLUME_NAME            = "volumeName";
  public static final String STORE_CONFIGURATION_ID = "storeConfigurationId";

  protected GenericStoreDescriptor(Container container)
  {
    super(container, StoreType.fromString(container.getString(STORE_TYPE)));
  }

  public String getStoreConfigurationId()
  {
    return mContainer.getString(STORE_CONFIGURATION_ID);
  }

  public String getVolumePrefix()
  {
    return mContainer.optString("volumePrefix", "");
  }

  public static GenericStoreDescriptor fromContainer(Container container)
  {
    return new GenericStoreDescriptor(container);
  }
}
