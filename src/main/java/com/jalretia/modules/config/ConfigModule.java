/*
 * The module serves its requests from one handler map, filled by ConfigPapiHandlerPopulator at
 * construction and returned both as handler provider and as handler factory. Starting in server
 * mode is left to ConfigModuleStarter, while stopping turns off the "module" switch of
 * ConfigModuleSwitches, which aggregates the properties-migrator switch.
 */
package com.jalretia.modules.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.switches.ConfigModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.config.papi.ConfigPapiHandlerPopulator;
import com.jalretia.modules.config.services.ConfigModuleSwitches;

import javax.annotation.Nonnull;

/**
 * The config module: get, set and unset of the settings of every object, their dumps, the clean
 * of the config store and its status. Its requests are served under "ZxConfig".
 */
@Singleton
public class ConfigModule implements Module
{
  public static final String MODULE_NAME = ModuleName.CONFIG.getModuleName();

  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();
  private final ConfigModuleSwitches   mSwitchProvider;
  private final ConfigModuleStarter    mModuleStarter;

  @Inject
  public ConfigModule(
    ConfigPapiHandlerPopulator configPapiHandlerPopulator,
    ConfigModuleSwitches configModuleSwitches,
    ConfigModuleStarter configModuleStarter
  )
  {
    mSwitchProvider = configModuleSwitches;
    mModuleStarter = configModuleStarter;
    // Filled once here, so every handler is in place before the module is started.
    mPapiHandlerProviderMap.populate(configPapiHandlerPopulator);
  }

  @Override
  public void startServerMode() throws ZxError
  {
    mModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError
  {
    // Stop works only on the module switch; ConfigModuleStarter is not called here.
    mSwitchProvider.getModuleSwitch().turnOff();
  }

  @Nonnull
  @Override
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public PapiHandlerProvider getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    // The same map as getHandlerProvider, so both return one set of handlers.
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mSwitchProvider;
  }

  /**
   * A license change needs no action here.
   */
  @Override
  public void licenseChanged()
  {
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    // Returns false, so the module is reported as not enabled on mig mode.
    return false;
  }

  @Override
  public void onBootComplete()
  {
  }
}
