/*
 * Plugs the HA feature into the module framework by exposing its switch provider, its request
 * handler map and license-driven switching. The constructor fills the handler map through
 * HAPapiHandlerPopulator, and getHandlerFactory and getHandlerProvider both return that same map.
 * licenseChanged turns the module switch on or off to match the license, startServerMode delegates
 * to HAModuleStarter, and stop turns the switch off. The static injector field backs the static
 * accessors, so it must be set before they are called.
 */
package com.jalretia.modules.ha;

import com.google.inject.Injector;
import com.jalretia.lib.Error.UnknownActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.MigLicense;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.switches.HAModuleStarter;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.backup.ZEBackupResourceManager;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.papi.HAPapiHandlerPopulator;
import com.jalretia.utils.PackageVendor;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class HAModule implements Module, ZELinkAPI {

  private final        ZEBackupResourceManager mResourceManager;
  public static final  String                  MODULE_NAME   = "ZxHA";
  private final        HAModuleSwitches        mModuleSwitches;
  private final        LicenseManager          mLicenseManager;
  /**
   * Set from outside; getInstance and getResourceManager throw NullPointerException while it is
   * null.
   */
  public static        Injector                sInjector;
  private              Provisioning            mProvisioning;
  private final        HAModuleStarter         mHAModuleStarter;
  private final        ZENotifier              mNotifier;

  /**
   * @deprecated Equivalent to HAModule.sInjector.getInstance(HAModule.class)
   * @return The HAModule object instantiated by the DI
   */
  @Deprecated
  public static HAModule getInstance() {
    return sInjector.getInstance(HAModule.class);
  }

  @Override
  @Nonnull
  public String getModuleName() {
    return MODULE_NAME;
  }

  @Inject
  public HAModule(
    HAModuleSwitches haModuleSwitches,
    LicenseManager licenseManager,
    ZENotifier notifier,
    Provisioning provisioning,
    ZEBackupResourceManager backupResourceManager,
    HAModuleStarter haModuleStarter,
    HAPapiHandlerPopulator haPapiHandlerPopulator,
    ConfigProvider configProvider, PackageVendor vendor) {

    mModuleSwitches = haModuleSwitches;
    mLicenseManager = licenseManager;
    mProvisioning = provisioning;
    mHAModuleStarter = haModuleStarter;
    mNotifier = notifier;
    mResourceManager = backupResourceManager;
    // The map field is declared further down, but field initializers run before the constructor
    // body, so the map already exists here.
    haPapiHandlerPopulator.populate(mPapiHandlerProviderMap);
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory() {
    return mPapiHandlerProviderMap;
  }

  private final        PapiHandlerProviderMap   mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  /**
   * Goes through the injector, so it needs sInjector to be set.
   */
  public static ZEBackupResourceManager getResourceManager(){
    return getInstance().mResourceManager;
  }

  /**
   * Brings the switch in line with the license: a licensed module that is off is turned on, an
   * unlicensed module that is on is turned off, and the other two cases do nothing.
   */
  @Override
  public void licenseChanged() {
    ServiceSwitch moduleSwitch = mModuleSwitches.getModuleSwitch();
    boolean isModuleLicensed = mLicenseManager.getLicense().isModuleLicensed(ModuleName.HA.toString());

    if (moduleSwitch.isOn()) {
      if(!isModuleLicensed){
        moduleSwitch.turnOff();
      }
    } else if(isModuleLicensed) {
      SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
      try {
        moduleSwitch.turnOn(conditionNotification);
      } catch (Service.ServiceStartException e) {
        // Start failures are logged at critical level instead of being rethrown.
        ZELog.ha.crit(ZEUtils.exceptionToString(e));
      }
    }
  }

  @Override
  public boolean isEnabledOnMigMode() {
    return true;
  }

  @Override
  public void onBootComplete() {

  }

  @Override
  public void startServerMode() throws ZxError {
    boolean isMig = mLicenseManager.getLicense() instanceof MigLicense;
    mHAModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError {
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  /**
   * Returns false as soon as the directory holds another server's lock file, meaning a name
   * starting with "lock_" that is not this server's own. An empty directory, a missing directory
   * (list returns null) or only this server's lock gives true. For example, server id 3 accepts
   * "lock_3" but rejects "lock_5".
   */
  public static boolean isLockOk(String backupfile) {
      String mylockfilename = "lock_" + ZEConfig.getCurrentServerId();
      File backupdir = new File(backupfile);
      String[] lst = backupdir.list();

      for (int n = 0; (lst != null) && (n < lst.length); ++n) {
          String filename = lst[n];
          if (filename.startsWith("lock_")) {
              if (!filename.equals(mylockfilename)) {
                  return false;
              }
          }
      }
      return true;
  }

  /**
   * No action is supported, so every message is logged and then rejected with UnknownActionError.
   */
  @Override
  public void execZxLink(ZELinkStream reply, JSONObject msg) throws Exception {
    String action = msg.getString("action");
    ZELog.ha.debug("execZxLink: " + action);
    throw new UnknownActionError(action);
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }
}
