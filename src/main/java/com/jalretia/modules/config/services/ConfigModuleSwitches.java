/*
 * Two switches are built at construction: the properties-migrator switch wraps PropertiesMigrator,
 * and the "module" switch aggregates it. ConfigModule turns the module switch off when it stops.
 */
package com.jalretia.modules.config.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SimpleServiceSwitch;

import java.util.Arrays;
import java.util.List;

/**
 * The switches of the config module: its "module" switch runs the migration of the legacy
 * properties into the config store.
 */
@Singleton
public class ConfigModuleSwitches implements ServiceSwitchProvider
{
  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mPropertiesMigratorSwitch;

  @Inject
  public ConfigModuleSwitches(PropertiesMigrator propertiesMigrator)
  {
    // The migrator is wrapped first in a SimpleServiceSwitch named "properties-migrator", then in
    // a MandatoryServiceSwitch.
    mPropertiesMigratorSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch("properties-migrator", propertiesMigrator));
    mModuleSwitch = new ServiceSwitchAggregator("module", mPropertiesMigratorSwitch);
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.CONFIG;
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Lists the aggregate and the migrator switch it holds, aggregate first, in a fixed-size list
    // made on each call.
    return Arrays.asList(mModuleSwitch, mPropertiesMigratorSwitch);
  }
}
