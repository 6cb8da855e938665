/*
 * Drives startup and shutdown of the modules supplied by ModuleProvider. initServerMode starts
 * each eligible module and registers its public APIs. After every start attempt, it gives the
 * started modules licenseChanged and then onBootComplete. stop shuts the whole list down in
 * reverse order. Failures are reported through ZENotifier or the log and never stop a loop.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.boot.ModuleProvider;
import com.jalretia.lib.Error.UnableToStartServerModuleError;
import com.jalretia.lib.Error.UnableToStopModuleError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.MigLicense;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.papi.PublicAPIManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Singleton
public class ModuleAggregator
{
  private final LicenseManager mLicenseManager;
  private final PublicAPIManager mPublicAPIManager;
  private final ZENotifier mNotifier;
  private final List<Module> mModuleList;

  @Inject
  public ModuleAggregator(
    ZENotifier notifier,
    LicenseManager licenseManager,
    ModuleProvider moduleProvider,
    PublicAPIManager publicAPIManager)
  {
    mNotifier = notifier;
    mLicenseManager = licenseManager;
    mPublicAPIManager = publicAPIManager;
    mModuleList = moduleProvider.getModules();
  }

  public void initServerMode()
  {
    List<Module> bootComplete = new ArrayList<>();
    License license = mLicenseManager.getLicense();
    for(Module module: mModuleList) {
      // Under a MigLicense, modules not enabled for Mig mode are neither started nor registered.
      if (license instanceof MigLicense && !module.isEnabledOnMigMode()) {
        continue;
      }
      try {
        module.startServerMode();
        mPublicAPIManager.addPublicAPI(module);
        if (module instanceof ZELinkAPI) {
          mPublicAPIManager.addZxLinkAPI((ZELinkAPI) module);
        }
        // Only modules whose start and registration finished without a ZxError reach the
        // boot-complete pass.
        bootComplete.add(module);
      } catch (ZxError ex) {
        mNotifier.notify(new ZESimpleNotification(
          NotificationGroup.CORE,
          new UnableToStartServerModuleError(module, ex)
        ));
      }
    }

    for(Module module: bootComplete) {
      try {
        // licenseChanged runs first so a module sees the current license before onBootComplete. If
        // it throws, onBootComplete is skipped for that module.
        module.licenseChanged();
        module.onBootComplete();
      } catch (Exception e) {
        ZELog.core.warn(ZEUtils.exceptionToString(e));
      }
    }
  }

  public void stop()
  {
    // Reversing a copy keeps mModuleList in provider order. Every listed module is stopped,
    // including those skipped or failed at start.
    List<Module> reverseModuleList = new ArrayList<>(mModuleList);
    Collections.reverse(reverseModuleList);
    for(Module module: reverseModuleList) {
      try {
        module.stop();
      } catch (ZxError ex) {
        mNotifier.notify(new ZESimpleNotification(
          NotificationGroup.CORE,
          new UnableToStopModuleError(module, ex)
        ));
      }
    }
  }
}
