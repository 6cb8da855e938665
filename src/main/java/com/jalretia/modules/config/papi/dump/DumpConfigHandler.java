/*
 * Each dump_<type>_config subclass fixes the ConfigType; handle resolves the named object of that
 * type through ConfigCommandHandler and takes its own settings from ConfigDumper.
 */
package com.jalretia.modules.config.papi.dump;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.config.papi.ConfigCommandHandler;
import com.jalretia.modules.config.papi.ConfigProvider;

/**
 * Answers with the settings one object holds itself: {"<type>": id, "config": {attribute: value}}.
 * The object is named by "objectName"; a missing one gives the same errors as the get command.
 */
public abstract class DumpConfigHandler extends ZEPAPIHandler
{
  private final ConfigProvider mConfigProvider;
  private final ConfigDumper   mConfigDumper;
  private final ConfigType     mConfigType;

  protected DumpConfigHandler(ConfigProvider configProvider, ConfigDumper configDumper, ConfigType configType)
  {
    mConfigProvider = configProvider;
    mConfigDumper = configDumper;
    mConfigType = configType;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // Defaults to null when absent; the null is passed on, so its handling is left to getObjectId.
    String objectName = context.getParameter("objectName", null);
    ObjectId objectId = ConfigCommandHandler.getObjectId(objectName, mConfigProvider, mConfigType);

    JSONObject response = new JSONObject();
    // The key is the enum constant's name, for example "domain" for ConfigType.domain, with the
    // resolved id as value.
    response.put(mConfigType.name(), objectId.getId());
    // Only values the object sets itself appear; an object without any gets an empty "config".
    response.put("config", new JSONObject(mConfigDumper.getConfigAsContainer(objectId)));
    return new ZEPAPIResponse().setOk().setResponse(response);
  }
}
