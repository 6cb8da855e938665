/*
 * Declares the admin module's service switches. One aggregator named "module" combines the
 * EnableAdminSwitch condition with five services, each wrapped as a mandatory or unnecessary
 * switch. The constructor builds every wrapper before the aggregator, so the aggregator receives
 * the same instances that getSwitches later returns. AdminReportCronService reads
 * getModuleSwitch().isOn() before doing any work, so that service runs only while the aggregator
 * is on.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.admin.listeners.AdminAttributesListener;

import java.util.Arrays;
import java.util.List;

@Singleton
public class AdminModuleSwitchesImpl implements AdminModuleSwitches
{
  /**
   * Parent switch built from the condition and all five service switches below.
   */
  private final ServiceSwitchAggregator               mModuleSwitch;
  private final MandatoryServiceSwitch                mAdminLogging;
  private final UnnecessaryServiceSwitch              mAdminReportCronSwitch;
  private final AdminLogSwitch                        mAdminLogSwitch;
  private final UnnecessaryServiceSwitch              mUpdateLastLocalReport;
  private final MandatoryServiceSwitch                mAdminMigrationServiceSwitch;
  private final MandatoryServiceSwitch mAdminPropertiesServiceSwitch;

  @Inject
  public AdminModuleSwitchesImpl(
    AdminLogSwitch adminLogSwitch,
    EnableAdminSwitch enableAdminSwitch,
    AdminReportCronService adminReportCronService,
    UpdateLastLocalReport updateLastLocalReport,
    AdminUpgradeService adminUpgradeService,
    AdminAttributesListener adminAttributeListener)
  {
    mAdminLogSwitch = adminLogSwitch;
    // The injected AdminLogSwitch is wrapped directly, while the other services get a named
    // SimpleServiceSwitch first.
    mAdminLogging = new MandatoryServiceSwitch(mAdminLogSwitch);
    mAdminReportCronSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("report-cron", adminReportCronService)
    );
    mUpdateLastLocalReport = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("update-report", updateLastLocalReport)
    );
    mAdminMigrationServiceSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("admin-upgrade", adminUpgradeService)
    );
    mAdminPropertiesServiceSwitch = new MandatoryServiceSwitch(
            new SimpleServiceSwitch("admin-attributes-listener", adminAttributeListener)
    );
    // The condition comes first, followed by the services, in the order they are built above.
    mModuleSwitch = new ServiceSwitchAggregator("module",
      enableAdminSwitch,
      mAdminLogging,
      mAdminReportCronSwitch,
      mUpdateLastLocalReport,
      mAdminMigrationServiceSwitch,
      mAdminPropertiesServiceSwitch
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Exposes the aggregator and three of its children; the update-report and admin-upgrade
    // switches are reached only through the aggregator.
    return Arrays.asList(
        mModuleSwitch,
        mAdminLogging,
        mAdminReportCronSwitch,
        mAdminPropertiesServiceSwitch);
  }

  @Override
  public ServiceSwitchAggregator getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.ADMIN;
  }
}
