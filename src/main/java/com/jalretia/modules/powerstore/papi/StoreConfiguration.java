package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection settings of an object store, kept in the global configuration
 * (storeConfigurations) and named by volumes through their storeConfigurationId.
 */
public class StoreConfiguration extends ContainerImpl
{
  public static final String ID         = "id";
  public static final String STORE_TYPE = "storeType";
  public static final String LABEL      = "label";

  protected StoreConfiguration(Map<String, Object> map)
  {
    super(map);
  }

  /**
   * Reads a stored entry: the settings of a known store type come back as its own class.
   */
  public static StoreConfiguration fromContainer(Container container)
  {
    Map<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : container)
    {
      map.put(entry.getKey(), entry.getValue());
    }
    if (StoreType.SPROXYD.name().equalsIgnoreCase(String.valueOf(map.get(STORE_TYPE))))
    {
      return new SproxydStoreConfiguration(map);
    }
    return new StoreConfiguration(map);
  }

  public String getId()
  {
    return getString(ID);
  }

  public String getLabel()
  {
    return optString(LABEL, null);
  }

  /**
   * A copy that does not share its settings with this one.
   */
  public StoreConfiguration cloneConfiguration()
  {
    return fromContainer(this);
  }
}
