/*
 * Fixes the shared dump handler to ConfigType.cos, so objectName is resolved as a cos and its id
 * is answered under the key "cos".
 */
package com.jalretia.modules.config.papi.dump;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.config.papi.ConfigProvider;

/**
 * dump_cos_config: the settings the cos holds itself.
 */
public class DumpCosConfigHandler extends DumpConfigHandler
{
  @Inject
  public DumpCosConfigHandler(ConfigProvider configProvider, ConfigDumper configDumper)
  {
    super(configProvider, configDumper, ConfigType.cos);
  }
}
