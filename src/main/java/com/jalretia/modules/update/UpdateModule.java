/*
 * Wires the update module into the module framework. Its switches supply the services, a
 * ModuleStarter brings them up in server mode, and the common request handlers are registered
 * under the update module name. Stopping only turns the module switch off, and license changes and
 * boot completion need nothing here.
 */
package com.jalretia.modules.update;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.switches.ModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.update.services.UpdateModuleSwitches;

import javax.annotation.Nonnull;

/**
 * The update module: the daily update check, the first-check notification and the nightly
 * download of updates. Its requests are the common service and operation ones.
 */
@Singleton
public class UpdateModule implements Module
{
  public static final String MODULE_NAME = ModuleName.UPDATE.getModuleName();

  /**
   * One map serves both getHandlerProvider and getHandlerFactory.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();
  private final UpdateModuleSwitches   mSwitchProvider;
  private final ModuleStarter          mModuleStarter;

  @Inject
  public UpdateModule(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    ZENotifier notifier,
    UpdateModuleSwitches updateModuleSwitches
  )
  {
    mSwitchProvider = updateModuleSwitches;
    // The starter and the handlers are given the same switches, so startup and requests act on the
    // same services.
    mModuleStarter = new ModuleStarter(notifier, mSwitchProvider);
    mPapiHandlerProviderMap.populate(commonPapiHandlerPopulatorFactory.create(ModuleName.UPDATE, mSwitchProvider));
  }

  @Override
  public void startServerMode() throws ZxError
  {
    mModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError
  {
    // Stop only turns off the module switch; nothing else is released here.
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
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mSwitchProvider;
  }

  @Override
  public void licenseChanged()
  {
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    // The module stays disabled in migration mode.
    return false;
  }

  @Override
  public void onBootComplete()
  {
  }
}
