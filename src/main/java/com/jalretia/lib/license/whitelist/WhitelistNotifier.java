/*
 * Sends the license activation notices through the notifier, in the LICENSE group, with the
 * package's commercial name before each subject. takeNotificationResponsibility reports whether
 * this server got the cluster lock named after the license id. The send methods themselves do not
 * check that lock. A suspension goes out as CRITICAL and a pending activation as WARNING.
 */
package com.jalretia.lib.license.whitelist;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.utils.PackageVendor;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Collections;

/**
 * Tells the administrator about the license activation. Only the server that takes the
 * responsibility, by holding the cluster lock of the license, sends the notices.
 */
@Singleton
public class WhitelistNotifier
{
  private final ZENotifier mNotifier;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final PackageVendor mPackageVendor;

  @Inject
  public WhitelistNotifier(ZENotifier notifier, ClusterServiceAccessor clusterServiceAccessor, PackageVendor packageVendor)
  {
    mNotifier = notifier;
    mClusterServiceAccessor = clusterServiceAccessor;
    mPackageVendor = packageVendor;
  }

  public boolean takeNotificationResponsibility(String licenseId)
  {
    // The lock name includes the license id, so each license has a lock of its own.
    return mClusterServiceAccessor.tryLock("license_whitelist_notification_" + licenseId);
  }

  public void sendNotificationLicenseSuspended()
  {
    send(SeverityLevel.CRITICAL, "license suspended",
      "The license could not be activated in time and has been suspended. Please contact sales.");
  }

  /**
   * remainingDays goes into the text as given: 3 gives "suspended in 3 days".
   */
  public void sendNotificationCannotCommunicate(long remainingDays)
  {
    send(SeverityLevel.WARNING, "license activation pending",
      "The license could not be activated. It will be suspended in " + remainingDays
        + " days unless the activation succeeds.");
  }

  private void send(SeverityLevel level, String subject, String text)
  {
    // Every notice is built the same way and differs only in level, subject and text; the last two
    // arguments are always an empty string and an empty set.
    mNotifier.notify(new ZESimpleNotification(
      NotificationGroup.LICENSE,
      mPackageVendor.getCommercialName() + " " + subject,
      text,
      level,
      "",
      Collections.<String>emptySet()
    ));
  }
}
