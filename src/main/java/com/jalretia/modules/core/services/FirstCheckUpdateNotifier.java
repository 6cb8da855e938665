/*
 * Checks for a newer version and raises one informational notification for each new version found.
 * start schedules a single check after sFIRST_CHECK_DELAY_MS, and checkAndNotifyUpdates can also
 * be called directly. start, stop and checkAndNotifyUpdates share the instance lock, so a check
 * and a stop never interleave. The last notified version is kept only in memory, so after a
 * restart the same version is announced once more if it is still available.
 */
package com.jalretia.modules.core.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.JalretiaVersion;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Provisioning;

/**
 * Tells the administrators, once a version, that a newer version is available, when the server
 * notifies updates (ZxCore_NotifyUpdates). The first check runs a few minutes after the start;
 * the later ones follow the daily update check.
 */
@Singleton
public class FirstCheckUpdateNotifier implements Service
{
  /**
   * 5 × 60 × 1000 = 300000 ms, five minutes after start.
   */
  static final long sFIRST_CHECK_DELAY_MS = 5 * 60 * 1000L;

  private final DoCheckUpdateCommand mDoCheckUpdateCommand;
  private final ConfigProvider       mConfigProvider;
  private final Provisioning         mProvisioning;
  private final ZENotifier           mNotifier;
  private final ActivityManager      mActivityManager;
  private ActivityTimer              mFirstCheck;
  /**
   * Null until the first notification, so the first available version always passes the equality
   * check below.
   */
  private String                     mLastNotifiedVersion;

  @Inject
  public FirstCheckUpdateNotifier(
    DoCheckUpdateCommand doCheckUpdateCommand,
    ConfigProvider configProvider,
    Provisioning provisioning,
    ZENotifier notifier,
    ActivityManager activityManager
  )
  {
    mDoCheckUpdateCommand = doCheckUpdateCommand;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mNotifier = notifier;
    mActivityManager = activityManager;
  }

  @Override
  public synchronized void start()
  {
    mFirstCheck = mActivityManager.scheduleActivity(this::checkAndNotifyUpdates, sFIRST_CHECK_DELAY_MS, "First update check");
  }

  @Override
  public synchronized void stop()
  {
    // Only the pending first check is cancelled; a stop before start, or a second stop, finds null
    // and does nothing.
    if (mFirstCheck != null)
    {
      mFirstCheck.cancel();
      mFirstCheck = null;
    }
  }

  public synchronized void checkAndNotifyUpdates()
  {
    // When notifications are off for the local server, nothing is fetched and the remembered
    // version is left unchanged.
    if (!mConfigProvider.getServerConfig().getNotifyUpdates(mProvisioning.getLocalServer()))
    {
      return;
    }

    JSONObject answer;
    try
    {
      // On failure the method returns without touching mLastNotifiedVersion, so the next call
      // retries and can still notify.
      answer = mDoCheckUpdateCommand.execute(false);
    }
    catch (UnableToCheckUpdatesError e)
    {
      ZELog.core.warn("Update check failed: " + e.getMessage());
      return;
    }

    String latestVersion = answer.optString("latestVersion", "");
    // Missing fields read as no update and an empty version. A version equal to the last one
    // announced is skipped: with 4.2 already notified and the answer still 4.2, no new
    // notification is sent.
    if (!answer.optBoolean("updateAvailable", false) || latestVersion.equals(mLastNotifiedVersion))
    {
      return;
    }

    String text = "Version " + latestVersion + " is available; this server runs version "
      + JalretiaVersion.current.toString() + ".";
    String downloadUrl = answer.optString("downloadUrl", "");
    // The download line is added only when the answer carries a non-empty downloadUrl.
    if (!downloadUrl.isEmpty())
    {
      text += "\nDownload: " + downloadUrl;
    }
    mNotifier.notify(new ZESimpleNotification(
      NotificationGroup.JALRETIA_UPDATE,
      "New version " + latestVersion + " available",
      text,
      SeverityLevel.INFORMATION,
      null,
      (String[]) null
    ));
    // Recorded only after notify returns, so if notify throws, the version stays unannounced and
    // is tried again on the next check.
    mLastNotifiedVersion = latestVersion;
  }
}
