/*
 * Builds AccountCounterCronService instances for modules. The license manager, account count
 * proxy, cron scheduler and notifier come from the injector once and are shared by every counter
 * it creates. Each caller supplies only its own module's settings to create.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.utils.AccountCountProxy;

/**
 * Builds the account counter of a module with the services it shares.
 */
@Singleton
public class AccountCounterCronServiceFactory
{
  /**
   * Shared by every counter this singleton builds.
   */
  private final LicenseManager mLicenseManager;
  private final AccountCountProxy mAccountCountProxy;
  private final CronSchedulerService mCronSchedulerService;
  private final ZENotifier mNotifier;

  @Inject
  public AccountCounterCronServiceFactory(
    LicenseManager licenseManager,
    AccountCountProxy accountCountProxy,
    CronSchedulerService cronSchedulerService,
    ZENotifier notifier
  )
  {
    mLicenseManager = licenseManager;
    mAccountCountProxy = accountCountProxy;
    mCronSchedulerService = cronSchedulerService;
    mNotifier = notifier;
  }

  /**
   * Each call returns a new counter, which does nothing until its start method registers it with
   * the scheduler.
   */
  public AccountCounterCronService create(
    String cronString,
    ServiceSwitchProvider serviceSwitchProvider,
    NotificationGroup notificationGroup,
    ModuleName moduleName,
    String reenableMessage
  )
  {
    return new AccountCounterCronService(mLicenseManager, mAccountCountProxy, mCronSchedulerService, mNotifier,
      cronString, serviceSwitchProvider, notificationGroup, moduleName, reenableMessage);
  }
}
