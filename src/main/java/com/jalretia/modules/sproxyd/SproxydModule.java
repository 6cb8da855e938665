/*
 * Registers the sproxyd request handlers, together with a module switch that has no real service
 * behind it. The constructor builds one switch and exposes it through an anonymous
 * ServiceSwitchProvider. It then hands that provider to the ModuleStarter and to the common
 * handler set, and adds the credentials and volume/backup handlers by request name.
 * startServerMode delegates to the starter, and stop turns the switch off.
 */
package com.jalretia.modules.sproxyd;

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
import com.jalretia.lib.switches.ServiceStub;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.modules.sproxyd.papi.credentials.DeleteCredentialsHandler;
import com.jalretia.modules.sproxyd.papi.credentials.GetCredentialsHandler;
import com.jalretia.modules.sproxyd.papi.credentials.SetCredentialsHandler;
import com.jalretia.modules.sproxyd.papi.credentials.UpdateCredentialsHandler;
import com.jalretia.modules.sproxyd.papi.volume.InitOrApplyBackupHandler;
import com.jalretia.modules.sproxyd.papi.volume.InitOrApplyVolumeHandler;
import com.jalretia.modules.sproxyd.papi.volume.InternalInitBackupHandler;
import com.jalretia.modules.sproxyd.papi.volume.InternalInitVolumeHandler;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The sproxyd module: the credentials of the sproxyd endpoint, and the sproxyd volumes and backups
 * made with them on the servers. It runs no service of its own; its module switch only tells
 * whether its requests are served.
 */
@Singleton
public class SproxydModule implements Module
{
  public static final String MODULE_NAME = ModuleName.SPROXYD.getModuleName();

  /**
   * One map serves both as handler provider and as handler factory.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();
  private final ServiceSwitchProvider  mSwitchProvider;
  private final ModuleStarter          mModuleStarter;

  @Inject
  public SproxydModule(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    ZENotifier notifier,
    GetCredentialsHandler getCredentialsHandler,
    SetCredentialsHandler setCredentialsHandler,
    UpdateCredentialsHandler updateCredentialsHandler,
    DeleteCredentialsHandler deleteCredentialsHandler,
    InitOrApplyVolumeHandler initOrApplyVolumeHandler,
    InitOrApplyBackupHandler initOrApplyBackupHandler,
    InternalInitVolumeHandler internalInitVolumeHandler,
    InternalInitBackupHandler internalInitBackupHandler
  )
  {
    // A ServiceStub stands behind the switch, so the switch has no worker of its own to start or
    // stop.
    final ServiceSwitch moduleSwitch = new SimpleServiceSwitch("module", new ServiceStub());
    // getModuleSwitch and getSwitches return the same instance, so the switch turned off in stop
    // is also the only one listed.
    mSwitchProvider = new ServiceSwitchProvider()
    {
      @Override
      public ServiceSwitch getModuleSwitch()
      {
        return moduleSwitch;
      }

      @Override
      public ModuleName getModuleName()
      {
        return ModuleName.SPROXYD;
      }

      @Override
      public List<ServiceSwitch> getSwitches()
      {
        return Collections.singletonList(moduleSwitch);
      }
    };
    mModuleStarter = new ModuleStarter(notifier, mSwitchProvider);

    // The common handlers come first and are built from the same switch provider; the module's own
    // handlers are added after them.
    mPapiHandlerProviderMap.populate(commonPapiHandlerPopulatorFactory.create(ModuleName.SPROXYD, mSwitchProvider));
    mPapiHandlerProviderMap.put("getCredentials", getCredentialsHandler);
    mPapiHandlerProviderMap.put("setCredentials", setCredentialsHandler);
    mPapiHandlerProviderMap.put("updateCredentials", updateCredentialsHandler);
    mPapiHandlerProviderMap.put("deleteCredentials", deleteCredentialsHandler);
    mPapiHandlerProviderMap.put("initOrApplyVolume", initOrApplyVolumeHandler);
    mPapiHandlerProviderMap.put("initOrApplyBackup", initOrApplyBackupHandler);
    // The internal requests are registered under the same constants the operations send.
    // InitOrApplyVolumeOperation and InitOrApplyBackupOperation therefore reach these handlers on
    // each target server.
    mPapiHandlerProviderMap.put(InternalInitVolumeHandler.REQUEST, internalInitVolumeHandler);
    mPapiHandlerProviderMap.put(InternalInitBackupHandler.REQUEST, internalInitBackupHandler);
  }

  @Override
  public void startServerMode() throws ZxError
  {
    mModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError
  {
    // Only the switch is turned off; the handler map stays registered.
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
    // Returns the same map as getHandlerProvider.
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
    return false;
  }

  @Override
  public void onBootComplete()
  {
  }
}
