/*
 * Builds the backup module's service switches once, in the constructor, and groups them under one
 * "module" aggregator whose condition depends on the edition. Each service is wrapped in a named
 * SimpleServiceSwitch, then in a Mandatory or Unnecessary wrapper. On network editions the
 * aggregator's condition is always true and a stub stands in for account counting; otherwise an
 * account-counter cron both runs as a mandatory child and feeds a ModuleAccountsCountCondition.
 * The getters return the same instances on every call.
 */
package com.jalretia.modules.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.AccountCounterCronService;
import com.jalretia.lib.AccountCounterCronServiceFactory;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ModuleAccountsCountCondition;
import com.jalretia.lib.switches.NotZxMigCondition;
import com.jalretia.lib.switches.ServiceStub;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionAlwaysTrue;
import com.jalretia.lib.switches.SwitchConditionAnd;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.backup.listeners.BackupAttributesListener;
import com.jalretia.utils.AccountCountProxy;
import com.jalretia.utils.PackageVendor;

import java.util.Arrays;
import java.util.List;

@Singleton
public class BackupModuleSwitchesImpl implements BackupModuleSwitches
{

  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mBackupRealTimeServiceSwitch;
  private final ServiceSwitch mFullScanCron;
  private final ServiceSwitch mSmartScanCron;
  private final ServiceSwitch mDriveRealTimeServiceSwitch;
  private final ServiceSwitch mBackupAttributesServiceSwitch;
  @Inject
  public BackupModuleSwitchesImpl(
    LicenseManager licenseManager,
    PackageVendor packageVendor,
    PurgeOperationCronService purgeOperationCronService,
    SmartScanCronService smartScanCronService,
    BackupRealTime backupRealTimeService,
    BackupRealTimeEnabledCondition backupRealTimeEnabledCondition,
    DriveRealTime driveRealTime,
    BackupAttributesListener backupAttributesListener,
    AccountCounterCronServiceFactory counterCronServiceFactory,
    AccountCountProxy accountCountProxy
  )
  {
    // The switch held in mFullScanCron is named "purge-cron" and drives the purge operation cron
    // service.
    mFullScanCron = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch( "purge-cron", purgeOperationCronService )
    );


    mSmartScanCron = new MandatoryServiceSwitch(
      new SimpleServiceSwitch( "smartscan-cron", smartScanCronService )
    );

    // Real-time backup may turn on only when both the NotZxMigCondition built from the license
    // manager and the server's real-time scanner setting allow it.
    SwitchCondition backupRealTimeCondition = new SwitchConditionAnd(
      new NotZxMigCondition( licenseManager ),
      backupRealTimeEnabledCondition
    );
    mBackupRealTimeServiceSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch( "backup-realtime", backupRealTimeCondition, backupRealTimeService )
    );

    mDriveRealTimeServiceSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("drive-realtime", driveRealTime)
    );

    mBackupAttributesServiceSwitch = new MandatoryServiceSwitch( new SimpleServiceSwitch(
      "backup-attributes-listener", backupAttributesListener ) );

    SwitchCondition condition;
    ServiceSwitch accountCounterServiceSwitch;
    // Both the aggregator condition and the account-counter child are chosen in this branch, so
    // each edition gets its own matching pair.
    if (packageVendor.isNetworkEdition())
    {
      condition = new SwitchConditionAlwaysTrue();
      accountCounterServiceSwitch = new UnnecessaryServiceSwitch(
        new SimpleServiceSwitch(
          "stub-service", new ServiceStub()
        )
      );
    }
    else
    {
      AccountCounterCronService accountCounterCronService = counterCronServiceFactory.create(
        "15 1,13 * * *",
        this,
        NotificationGroup.BACKUP,
        ModuleName.BACKUP,
        "In order to re-enable the " + ModuleName.BACKUP.getCommercialName()
          + " module, please update the license or reduce the number of "
          + "accounts enabled for Backup"
      );
      accountCounterServiceSwitch = new MandatoryServiceSwitch(
        new SimpleServiceSwitch(
            "account-counter",
            accountCounterCronService
        )
      );
      // The same cron service instance feeds both the running child switch above and this
      // condition.
      condition = new ModuleAccountsCountCondition(
        accountCountProxy,
        accountCounterCronService,
        ModuleName.BACKUP
      );
    }

    // The aggregator holds six children, including the account-counter switch, and is gated by the
    // edition-dependent condition chosen above.
    mModuleSwitch = new ServiceSwitchAggregator(
      "module",
      condition,
      mBackupRealTimeServiceSwitch,
      mFullScanCron,
      mSmartScanCron,
      mDriveRealTimeServiceSwitch,
      mBackupAttributesServiceSwitch,
      accountCounterServiceSwitch
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ServiceSwitch getBackupRealTimeServiceSwitch()
  {
    return mBackupRealTimeServiceSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.BACKUP;
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // The list has six entries; the account-counter switch is left out and is reachable only
    // through mModuleSwitch.
    return Arrays.asList(
      mModuleSwitch,
      mBackupRealTimeServiceSwitch,
      mFullScanCron,
      mSmartScanCron,
      mDriveRealTimeServiceSwitch,
      mBackupAttributesServiceSwitch
    );
  }
}
