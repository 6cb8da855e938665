/*
 * Wraps a store configuration map with typed access to the sproxyd host, alias and port, and
 * builds new entries with the sproxyd store type set.
 */
package com.jalretia.modules.sproxyd;

import com.jalretia.modules.powerstore.papi.StoreConfiguration;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The stored credentials of the sproxyd endpoint: host, alias, port and an optional label.
 */
public class SproxydStoreConfiguration extends StoreConfiguration
{
  public static final String HOST  = "host";
  public static final String ALIAS = "alias";
  public static final String PORT  = "port";

  public SproxydStoreConfiguration(Map<String, Object> map)
  {
    super(map);
  }

  public static SproxydStoreConfiguration build(String id, String host, String alias, Long port, Optional<String> label)
  {
    // Each build starts from an empty map, so no value carries over from an older entry. ID,
    // STORE_TYPE and LABEL are keys inherited from StoreConfiguration.
    SproxydStoreConfiguration configuration = new SproxydStoreConfiguration(new HashMap<>());
    configuration.putString(ID, id);
    configuration.putString(STORE_TYPE, StoreType.SPROXYD.name());
    configuration.putString(HOST, host);
    configuration.putString(ALIAS, alias);
    configuration.putLong(PORT, port);
    // An absent label leaves the LABEL key out rather than storing an empty value.
    label.ifPresent(value -> configuration.putString(LABEL, value));
    return configuration;
  }

  public String getHost()
  {
    return getString(HOST);
  }

  public String getAlias()
  {
    return getString(ALIAS);
  }

  public Long getPort()
  {
    return getLong(PORT);
  }

  @Override
  public SproxydStoreConfiguration cloneConfiguration()
  {
    // Narrows the parent's copy to this type. If the copy came back as another class, the cast
    // would throw ClassCastException.
    return (SproxydStoreConfiguration) super.cloneConfiguration();
  }
}
