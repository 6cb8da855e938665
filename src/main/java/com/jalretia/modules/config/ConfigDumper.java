/*
 * Builds a dump by asking ConfigProvider which attributes the object has and reading each one's
 * own entry through ConfigObjectAccessor; DumpConfigHandler puts the result under "config".
 */
package com.jalretia.modules.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the settings an object holds itself (inherited ones and defaults left out), by attribute
 * name: the form ConfigDumpRestorer writes back.
 */
@Singleton
public class ConfigDumper
{
  private final ConfigProvider       mConfigProvider;
  private final ConfigObjectAccessor mConfigObjectAccessor;

  @Inject
  public ConfigDumper(ConfigProvider configProvider, ConfigObjectAccessor configObjectAccessor)
  {
    mConfigProvider = configProvider;
    mConfigObjectAccessor = configObjectAccessor;
  }

  public Container getConfigAsContainer(ObjectId objectId)
  {
    // LinkedHashMap keeps the attributes in the order the provider lists them until the container
    // is built.
    Map<String, Object> values = new LinkedHashMap<>();
    for (Attribute attribute : mConfigProvider.getObjectAttributes(objectId))
    {
      Object value = mConfigObjectAccessor.getEntryNotInherited(objectId, attribute);
      // An attribute the object does not set itself reads null and is left out, so an object with
      // no settings of its own dumps as an empty container.
      if (value != null)
      {
        values.put(attribute.name(), value);
      }
    }
    return ZEUtils.buildContainer(values);
  }
}
