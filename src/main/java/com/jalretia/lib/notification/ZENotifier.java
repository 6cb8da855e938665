/*
 * Entry point for notifications: notify filters by severity and mode, stores accepted ones in
 * NotificationStore and queues an email job on the ActivityManager. The mail job calls back into
 * isMailFailureNotified and setMailFailureNotified, and may route its own failure notice through
 * notify.
 */
package com.jalretia.lib.notification;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.Notification;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import org.openzal.zal.Provisioning;

@Singleton
public class ZENotifier implements ZELogger
{
  private final Provisioning      mProvisioning;
  private final ConfigAccessor          mConfigAccessor;
  private final ActivityManager   mActivityManager;
  private final NotificationStore mNotificationStore;
  private final PackageVendor     mPackageVendor;
  private final ConfigProvider    mConfigProvider;
  private final EmailMessageFactory mEmailMessageFactory;
  /**
   * Static, so the mail-failure flag is shared by all instances, not only this singleton.
   */
  private static boolean sMailFailureNotified = false;

  @Inject
  public ZENotifier(Provisioning provisioning, ConfigAccessor configAccessor, ActivityManager activityManager, NotificationStore notificationStore, PackageVendor packageVendor, ConfigProvider configProvider, EmailMessageFactory emailMessageFactory)
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mActivityManager = activityManager;
    mNotificationStore = notificationStore;
    mPackageVendor = packageVendor;
    mConfigProvider = configProvider;
    mEmailMessageFactory = emailMessageFactory;
  }

  public boolean isMailFailureNotified()
  {
    return sMailFailureNotified;
  }

  public void setMailFailureNotified(boolean mailFailureNotified)
  {
    sMailFailureNotified = mailFailureNotified;
  }

  public void notify(Notification nt)
  {
    notify(nt,false);
  }

  public void notify(Notification nt, boolean dontMail)
  {
    if(nt == null)
      return;

    ZELog.core.debug(this, "Sending notification: " + nt.notificationText());
    
    // Notifications below the local server's configured level are dropped before being stored or
    // logged at info.
    if( nt.notificationLevel().compareTo(mConfigProvider.getServerConfig().getNotificationLevel(mProvisioning.getLocalServer())) < 0 )
    {
      return;
    }

    // Outside server mode a notification is only logged, never stored or mailed.
    if(!mConfigAccessor.isServerMode())
    {
      ZELog.core.info(this, "notification: " + nt.notificationText());
      return;
    }

    // storeNotification also flushes the store to configuration.
    mNotificationStore.storeNotification(nt);


    // Mail is queued only when dontMail is false and the level is above DEBUG; the send is handed
    // to the activity manager as a Runnable rather than done here.
    if(!dontMail && nt.notificationLevel().compareTo(SeverityLevel.DEBUG)>0)
      mActivityManager.addActivity(new SendNotificationMail(this, mProvisioning, nt, mEmailMessageFactory, mConfigProvider));

  }

  @Override
  public String getLoggerName()
  {
    return mPackageVendor.getCommercialName() + " Notifier";
  }
}
