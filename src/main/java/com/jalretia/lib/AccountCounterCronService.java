/*
 * Runs as a scheduled job that compares one module's enabled account count with the license. start
 * registers it with the cron scheduler and stop removes it; on each run, run calls
 * areThereTooManyAccounts. When that holds, the module's switch is turned off and a critical
 * notification carrying the re-enable text is sent. Otherwise a warning goes out only while the
 * license is in its grace interval. Any exception during a run is logged and kept from reaching
 * the scheduler.
 */
package com.jalretia.lib;

import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.utils.AccountCountProxy;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;

/**
 * Checks on a schedule that the license still covers the accounts of one module. When it no
 * longer does, the module is turned off and the administrator is told how to turn it on again;
 * within the license's grace interval only a warning is sent.
 */
public class AccountCounterCronService implements CronOperation, Service
{
  private final LicenseManager mLicenseManager;
  private final AccountCountProxy mAccountCountProxy;
  private final CronSchedulerService mCronSchedulerService;
  private final ZENotifier mNotifier;
  private final String mCronString;
  private final ServiceSwitchProvider mServiceSwitchProvider;
  private final NotificationGroup mNotificationGroup;
  private final ModuleName mModuleName;
  private final String mReenableMessage;
  /**
   * Stays null until the scheduler assigns an id through setId.
   */
  private String mId = null;

  public AccountCounterCronService(
    LicenseManager licenseManager,
    AccountCountProxy accountCountProxy,
    CronSchedulerService cronSchedulerService,
    ZENotifier notifier,
    String cronString,
    ServiceSwitchProvider serviceSwitchProvider,
    NotificationGroup notificationGroup,
    ModuleName moduleName,
    String reenableMessage
  )
  {
    mLicenseManager = licenseManager;
    mAccountCountProxy = accountCountProxy;
    mCronSchedulerService = cronSchedulerService;
    mNotifier = notifier;
    mCronString = cronString;
    mServiceSwitchProvider = serviceSwitchProvider;
    mNotificationGroup = notificationGroup;
    mModuleName = moduleName;
    mReenableMessage = reenableMessage;
  }

  @Override
  public void start()
  {
    // Hands this job to the scheduler, which runs it on the schedule given by getCronString.
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }

  /**
   * A count that cannot be read, which is negative, never counts as too many.
   */
  public boolean areThereTooManyAccounts()
  {
    int accounts = mAccountCountProxy.get(mModuleName);
    License license = mLicenseManager.getLicense();
    // With 120 accounts and a license for 100 this is true; with a count of -1 it is false
    // whatever the license allows.
    return accounts >= 0 && !license.areUsersLicensedForModule(mModuleName, accounts);
  }

  public void sendNotificationIfInGraceInterval()
  {
    // Outside the grace interval nothing is sent.
    if (mLicenseManager.getLicense().isWithinGraceInterval())
    {
      notify(SeverityLevel.WARNING, "license limit exceeded",
        "The accounts enabled for " + mModuleName.getCommercialName()
          + " exceed the license limit. The module keeps running for the grace interval only.\n" + mReenableMessage);
    }
  }

  /**
   * The count is not available yet: this check ends and the next scheduled one counts again.
   */
  public void postponeCheck()
  {
    // Nothing is turned off or retried here; the next scheduled run reads the count again.
    ZELog.core.info(mModuleName.getCommercialName() + " account count not available, license check postponed");
  }

  @Override
  public void run()
  {
    // Catching Throwable means a failing license or count lookup only logs a warning, and the job
    // keeps its place in the schedule.
    try
    {
      if (areThereTooManyAccounts())
      {
        ZELog.core.crit(mModuleName.getCommercialName() + " users exceed license limit. Module stopped.");
        // The switch is turned off before notifying, so the module stops even if sending the
        // notification fails.
        mServiceSwitchProvider.getModuleSwitch().turnOff();
        notify(SeverityLevel.CRITICAL, "module stopped",
          "The accounts enabled for " + mModuleName.getCommercialName()
            + " exceed the license limit, so the module has been stopped.\n" + mReenableMessage);
      }
      else
      {
        // Reached when the count is within the limit or unreadable; it still warns whenever the
        // license reports a grace interval.
        sendNotificationIfInGraceInterval();
      }
    }
    catch (Throwable t)
    {
      ZELog.core.warn(ZEUtils.exceptionToString(t));
    }
  }

  private void notify(SeverityLevel level, String subject, String text)
  {
    // The subject is the module's commercial name followed by the short subject, for example
    // "<name> module stopped".
    mNotifier.notify(new ZESimpleNotification(
      mNotificationGroup,
      mModuleName.getCommercialName() + " " + subject,
      text,
      level,
      "",
      Collections.<String>emptySet()
    ));
  }

  @Override
  public ModuleName getModule()
  {
    return mModuleName;
  }

  @Override
  public String getName()
  {
    // The same name for every module; getModule tells the instances apart.
    return "AccountCounter";
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }
}
