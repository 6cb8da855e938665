/*
 * Entry point of the mobile module, built by injection. The constructor keeps the server config
 * object obtained from the config provider and fills its own handler map through the populator.
 * Both handler getters return that same map. startServerMode calls the starter only when the
 * config enables the module on the local server, and stop turns the module switch off instead.
 * Requests from other servers are forwarded unchanged to the ZxLink handler. License changes and
 * boot completion do nothing, and the module reports that it is not enabled in migration mode.
 */
package com.jalretia.modules.mobile;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Module;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.MobileModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.papi.MobilePapiHandlerPopulator;
import com.jalretia.modules.mobile.services.MobileModuleSwitches;
import com.tordara.jalretia.lib.log.ZELog;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;

/**
 * ZxMobile set up: the ActiveSync service for devices, their administration commands and the
 * requests other servers send about the shared folders and devices they serve.
 */
@Singleton
public class MobileModule implements Module, ZELinkAPI
{
  /**
   * Same text as DeviceSessionStore.SECTION and as the module name the CLI commands send.
   */
  public static final String MODULE_NAME = "ZxMobile";

  private final MobileModuleSwitches    mModuleSwitches;
  private final MobileModuleStarter     mMobileModuleStarter;
  private final ZxLinkMobileHandlerImpl mZxLinkMobileHandler;
  private final Provisioning            mProvisioning;
  private final ServerConfig            mServerConfig;
  /**
   * The map is created at field initialization, before the constructor body runs, so it already
   * exists when populate is called.
   */
  private final PapiHandlerProviderMap  mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Inject
  public MobileModule(
    final MobileModuleSwitches moduleSwitches,
    final MobileModuleStarter mobileModuleStarter,
    final ZxLinkMobileHandlerImpl zxLinkMobileHandler,
    final MobilePapiHandlerPopulator mobilePapiHandlerPopulator,
    final Provisioning provisioning,
    final ConfigProvider configProvider
  )
  {
    ZELog.core.debug("Creating Mobile Module");
    mModuleSwitches = moduleSwitches;
    mMobileModuleStarter = mobileModuleStarter;
    mZxLinkMobileHandler = zxLinkMobileHandler;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    // Filling the map here means it already holds the handlers before either getter can be called.
    mobilePapiHandlerPopulator.populate(mPapiHandlerProviderMap);
  }

  /**
   * Starts the module when the local server is set to start it.
   */
  @Override
  public void startServerMode()
  {
    // The check is made against the local server each time start is requested.
    if (mServerConfig.isMobileModuleEnabledOnStartup(mProvisioning.getLocalServer()))
    {
      mMobileModuleStarter.start();
    }
  }

  @Override
  public void stop()
  {
    // Stopping does not go through the starter; it turns off the switch held by mModuleSwitches,
    // which is the same object getSwitchProvider returns.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Nonnull
  @Override
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception
  {
    // The request and stream are passed through as they are; any exception from the handler
    // reaches the caller.
    mZxLinkMobileHandler.execZxLink(stream, request);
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

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    // Returns the same instance as getHandlerProvider.
    return mPapiHandlerProviderMap;
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mModuleSwitches;
  }
}
