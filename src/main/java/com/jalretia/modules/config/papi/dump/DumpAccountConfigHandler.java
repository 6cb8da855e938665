/*
 * Fixes the shared dump handler to ConfigType.account, so objectName is resolved as an account and
 * its id is answered under the key "account".
 */
package com.jalretia.modules.config.papi.dump;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.config.papi.ConfigProvider;

/**
 * dump_account_config: the settings the account holds itself.
 */
public class DumpAccountConfigHandler extends DumpConfigHandler
{
  @Inject
  public DumpAccountConfigHandler(ConfigProvider configProvider, ConfigDumper configDumper)
  {
    super(configProvider, configDumper, ConfigType.account);
  }
}
