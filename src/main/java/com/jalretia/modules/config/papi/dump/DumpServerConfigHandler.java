/*
 * Fixes the shared dump handler to ConfigType.server, so objectName is resolved as a server and
 * its id is answered under the key "server".
 */
package com.jalretia.modules.config.papi.dump;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.config.papi.ConfigProvider;

/**
 * dump_server_config: the settings the server holds itself.
 */
public class DumpServerConfigHandler extends DumpConfigHandler
{
  @Inject
  public DumpServerConfigHandler(ConfigProvider configProvider, ConfigDumper configDumper)
  {
    super(configProvider, configDumper, ConfigType.server);
  }
}
