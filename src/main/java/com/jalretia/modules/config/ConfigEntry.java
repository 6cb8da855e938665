package com.jalretia.modules.config;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.utils.DeepCopy;

import java.io.Serializable;

/**
 * One record of the "jalretia" store as it travels to the other members: its key and the record
 * as JSON, so that it serializes whole.
 */
public class ConfigEntry implements Serializable
{
  private final String mKey;
  private final String mRecord;

  public ConfigEntry(String key, Container record)
  {
    mKey = key;
    mRecord = record.toJsonString();
  }

  public Container getContainer()
  {
    try
    {
      return ZEUtils.buildContainer(mRecord);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Invalid config entry " + mKey, e);
    }
  }

  public static class Converter
  {
    /**
     * The message keeps only its record fields: the scope it was sent under is dropped.
     */
    public static ConfigEntry containerToConfigEntry(AttributeList attributeList, String key, Container message)
    {
      Container record = DeepCopy.cloneContainer(message);
      record.remove("scope");
      return new ConfigEntry(key, record);
    }
  }
}
