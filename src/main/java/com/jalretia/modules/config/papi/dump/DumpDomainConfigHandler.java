/*
 * Fixes the shared dump handler to ConfigType.domain, so objectName is resolved as a domain and
 * its id is answered under the key "domain".
 */
package com.jalretia.modules.config.papi.dump;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.config.papi.ConfigProvider;

/**
 * dump_domain_config: the settings the domain holds itself.
 */
public class DumpDomainConfigHandler extends DumpConfigHandler
{
  @Inject
  public DumpDomainConfigHandler(ConfigProvider configProvider, ConfigDumper configDumper)
  {
    super(configProvider, configDumper, ConfigType.domain);
  }
}
