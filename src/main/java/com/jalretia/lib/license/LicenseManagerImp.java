package com.jalretia.lib.license;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.ResourceConstants;
import com.jalretia.boot.ModuleProvider;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.anomaly.LicenseAnomaly;
import com.jalretia.lib.license.licenses.EmptyLicense;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.LicenseNotificationList;
import com.jalretia.lib.license.licenses.MigLicense;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Keeps the license in force. At start it is the saved license when there is one that loads, the
 * migration license in zxmig mode, and otherwise the trial, counted from the first start. Every
 * change is saved, handed to the modules, and checked daily for anomalies that are sent as
 * notifications.
 */
@Singleton
public class LicenseManagerImp implements LicenseManager
{
  private static final String sCheckCronString = "0 8 * * *";

  private static volatile LicenseManagerImp sInstance = null;

  private final LicenseFactory mLicenseFactory;
  private final TrialDateStore mTrialDateStore;
  private final GlobalAccountCount mGlobalAccountCount;
  private final Blacklist mBlacklist;
  private final ZENotifier mNotifier;
  private final PackageVendor mPackageVendor;
  private final Clock mClock;
  private final CronSchedulerService mCronSchedulerService;
  private final Provider<ModuleProvider> mModuleProvider;
  private final LicenseWriter mLicenseWriter;
  private final ZELicenseCronCheck mCronCheck;
  private volatile License mLicense;

  @Inject
  public LicenseManagerImp(
    LicenseFactory licenseFactory,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    GlobalAccountCount globalAccountCount,
    Blacklist blacklist,
    ZENotifier notifier,
    PackageVendor packageVendor,
    Clock clock,
    CronSchedulerService cronSchedulerService,
    Provider<ModuleProvider> moduleProvider
  )
  {
    this(licenseFactory, new TrialDateStore(provisioning, mailboxManager), globalAccountCount, blacklist, notifier,
         packageVendor, clock, cronSchedulerService, moduleProvider, new LicenseWriter());
  }

  LicenseManagerImp(
    LicenseFactory licenseFactory,
    TrialDateStore trialDateStore,
    GlobalAccountCount globalAccountCount,
    Blacklist blacklist,
    ZENotifier notifier,
    PackageVendor packageVendor,
    Clock clock,
    CronSchedulerService cronSchedulerService,
    Provider<ModuleProvider> moduleProvider,
    LicenseWriter licenseWriter
  )
  {
    mLicenseFactory = licenseFactory;
    mTrialDateStore = trialDateStore;
    mGlobalAccountCount = globalAccountCount;
    mBlacklist = blacklist;
    mNotifier = notifier;
    mPackageVendor = packageVendor;
    mClock = clock;
    mCronSchedulerService = cronSchedulerService;
    mModuleProvider = moduleProvider;
    mLicenseWriter = licenseWriter;
    mCronCheck = new ZELicenseCronCheck(this, sCheckCronString);
    mLicense = new EmptyLicense();
    sInstance = this;
  }

  /**
   * The manager the extension runs with, for code that is not injected.
   */
  public static LicenseManagerImp getInstance()
  {
    return sInstance;
  }

  @Override
  public void start()
  {
    if (ZEConfig.get("license-mode", "jalretia").equals("zxmig"))
    {
      loadZxMigLicense();
    }
    else
    {
      activateSavedLicense();
    }
    mCronSchedulerService.updateCronOperation(mCronCheck);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(mCronCheck);
  }

  @Override
  public License getLicense()
  {
    return mLicense;
  }

  /**
   * A saved license that cannot be read or is refused is logged, and the trial applies instead.
   */
  @Override
  public void activateSavedLicense()
  {
    if (mLicenseWriter.hasLicenseFile())
    {
      try
      {
        License license = mLicenseFactory.createLicense(mLicenseWriter.readLicenseFile(), mLicenseWriter.readRenewLicense());
        setLicense(license);
        return;
      }
      catch (LicenseError | IOException | RuntimeException e)
      {
        ZELog.core.warn("Unable to load the saved license: " + ZEUtils.exceptionToString(e));
      }
    }
    loadTrialLicense();
  }

  /**
   * The trial counts from the first start: its date is stored then and read back afterwards. A
   * first date that neither store gives back, as the next start reads them, stops the start rather
   * than let every start begin a new trial.
   */
  @Override
  public void loadTrialLicense()
  {
    if (!mTrialDateStore.hasTrialDate())
    {
      mTrialDateStore.writeTrialDate(mClock.getCurrentTime());
      if (!mTrialDateStore.isTrialDateStored())
      {
        throw new IllegalStateException("The trial start date can be kept neither in a mailbox nor in " + ZEConfig.getFile("config"));
      }
    }
    Calendar expirationDate = mTrialDateStore.getTrialDate();
    expirationDate.setTimeInMillis(expirationDate.getTimeInMillis() + TrialLicense.TRIAL_PERIOD);
    loadTrialLicense(expirationDate);
  }

  @Override
  public void loadTrialLicense(Calendar expirationDate)
  {
    Calendar startDate = (Calendar) expirationDate.clone();
    startDate.setTimeInMillis(expirationDate.getTimeInMillis() - TrialLicense.TRIAL_PERIOD);
    ZELog.core.info("Trial license until " + expirationDate.getTime());
    setLicense(new TrialLicense(startDate, mGlobalAccountCount, mClock));
  }

  @Override
  public void updateTrialLicense(long timestamp)
  {
    Calendar startDate = new GregorianCalendar();
    startDate.setTimeInMillis(timestamp);
    mTrialDateStore.writeTrialDate(startDate);
    loadTrialLicense();
  }

  /**
   * Null unless the trial is in force.
   */
  @Override
  public Date getTrialExpirationDate()
  {
    License license = mLicense;
    if (license instanceof TrialLicense)
    {
      return new Date(((TrialLicense) license).getEndTime());
    }
    return null;
  }

  @Override
  public void loadZxMigLicense()
  {
    setLicense(new MigLicense(mGlobalAccountCount));
  }

  /**
   * Saved first, so the license is still in force after a restart.
   */
  @Override
  public void activateNewLicense(License targetLicense)
  {
    try
    {
      targetLicense.writeLicense(mLicenseWriter);
    }
    catch (IOException e)
    {
      ZELog.core.err("Unable to save the license: " + ZEUtils.exceptionToString(e));
    }
    setLicense(targetLicense);
  }

  /**
   * In force until the next restart only: nothing is saved.
   */
  @Override
  public void acticateVolatileLicense(License targetLicense)
  {
    setLicense(targetLicense);
  }

  /**
   * Drops the saved license and goes back to the trial.
   */
  @Override
  public void restoreDefaultLicense()
  {
    try
    {
      mLicense.deleteLicense(mLicenseWriter);
    }
    catch (UnableToDeleteFileError e)
    {
      ZELog.core.warn(ZEUtils.exceptionToString(e));
    }
    loadTrialLicense();
  }

  @Override
  public void forceLicenseRenewal()
  {
    try
    {
      forceLicenseRenewalSync();
    }
    catch (License.LicenseRenewError e)
    {
      ZELog.core.warn("License renewal failed: " + ZEUtils.exceptionToString(e));
    }
  }

  @Override
  public void forceLicenseRenewalSync() throws License.LicenseRenewError
  {
    License license = mLicense;
    License renewed = license.dailyRenewal(this);
    if (renewed != license)
    {
      activateNewLicense(renewed);
    }
  }

  /**
   * Renews the license when notifications are due, then reports each anomaly of the license in
   * force, in the log and, when asked, as a notification.
   */
  @Override
  public void licenseChecks(boolean sendNotifications)
  {
    if (sendNotifications)
    {
      forceLicenseRenewal();
    }
    License license = mLicense;
    for (LicenseAnomaly anomaly : license.getAnomalyList(mBlacklist, license.getAccountCount()))
    {
      Notification notification = anomaly.createWarning();
      String text = notificationText(notification);
      ZELog.core.warn("License: " + text);
      if (sendNotifications)
      {
        mNotifier.notify(new ZESimpleNotification(
          NotificationGroup.LICENSE,
          mPackageVendor.getCommercialName() + " License " + notification.getSubGroup(),
          text,
          notification.getSeverityLevel().toSeverityLevel(),
          "",
          Collections.<String>emptySet()
        ));
      }
    }
  }

  private static String notificationText(Notification notification)
  {
    Map<String, Object> templateMap = new HashMap<>();
    notification.populateTemplateMap(templateMap);
    String key = notification.getTemplatePropertyKeyForNotification();
    Properties strings = new Properties();
    try (InputStream stream = LicenseManagerImp.class.getClassLoader().getResourceAsStream(ResourceConstants.STRING_PROPERTIES_FILE))
    {
      strings.load(stream);
    }
    catch (IOException | RuntimeException e)
    {
      ZELog.core.debug(ZEUtils.exceptionToString(e));
    }
    return TextUtils.formatText(strings.getProperty(key, key), templateMap, null);
  }

  /**
   * What would change with target: how it compares with the license in force, and its own
   * anomalies.
   */
  @Override
  public LicenseNotificationList compareWithCurrentLicense(License targetLicense)
  {
    LicenseNotificationList notifications = mLicense.compareWith(targetLicense);
    for (LicenseAnomaly anomaly : targetLicense.getAnomalyList(mBlacklist, targetLicense.getAccountCount()))
    {
      notifications.add(anomaly.createWarning());
    }
    return notifications;
  }

  @Override
  public void updateAccountCount()
  {
    mLicense.updateAccountCount();
  }

  private void setLicense(License license)
  {
    mLicense = license;
    license.postActivate(this);
    ZELog.core.info("License in force: " + license.getLicenseTypeName());
    for (Module module : mModuleProvider.get().getModules())
    {
      try
      {
        module.licenseChanged();
      }
      catch (RuntimeException e)
      {
        ZELog.core.warn(ZEUtils.exceptionToString(e));
      }
    }
  }
}
