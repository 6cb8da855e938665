package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Writes back the module configuration an account, domain or COS had in the backup (what
 * ConfigDumper read), on the restored object. A value that cannot be written is logged and
 * skipped.
 */
public class ConfigDumpRestorer
{
  private final ConfigProvider mConfigProvider;
  private final AttributeList  mAttributeList;

  @Inject
  public ConfigDumpRestorer(ConfigProvider configProvider, AttributeList attributeList)
  {
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
  }

  public void restoreConfig(JSONObject config, String objectId, ConfigType configType)
  {
    Config target = mConfigProvider.getConfig(configType);
    ObjectId id = new ObjectId(configType, objectId);
    for (String name : config.keySet())
    {
      try
      {
        Attribute attribute = mAttributeList.valueOf(name);
        target.setAttribute(id, attribute, config.get(name));
      }
      catch (ZxError | RuntimeException e)
      {
        ZELog.backup.warn("Unable to restore configuration " + name + " of " + id + ": " + ZEUtils.exceptionToString(e));
      }
    }
  }
}
