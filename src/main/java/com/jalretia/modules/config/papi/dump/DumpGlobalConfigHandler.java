/*
 * Fixes the shared dump handler to ConfigType.global, so the object is resolved as the global
 * configuration and its id is answered under the key "global".
 */
package com.jalretia.modules.config.papi.dump;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.config.papi.ConfigProvider;

/**
 * dump_global_config: the settings of the global configuration itself.
 */
public class DumpGlobalConfigHandler extends DumpConfigHandler
{
  @Inject
  public DumpGlobalConfigHandler(ConfigProvider configProvider, ConfigDumper configDumper)
  {
    super(configProvider, configDumper, ConfigType.global);
  }
}
