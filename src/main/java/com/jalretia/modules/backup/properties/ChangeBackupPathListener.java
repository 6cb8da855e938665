/*
 * Accepts a backup path only if it begins with "/", and after it is set looks for a "backupstat"
 * file inside the new directory, raising a BACKUP-group warning notification when that file is
 * missing, which the message reads as a possibly unmounted storage device.
 */
package com.jalretia.modules.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidBackupPath;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.ZESimpleNotification;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.utils.PackageVendor;

import java.io.File;

@Singleton
public class ChangeBackupPathListener implements PropertySetListener
{
  private final ZENotifier       mNotifier;
  private final PackageVendor    mPackageVendor;

  @Inject
  public ChangeBackupPathListener(
    ZENotifier      notifier,
    PackageVendor   packageVendor
  )
  {
    mNotifier = notifier;
    mPackageVendor = packageVendor;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    // Only the leading slash is checked: "/data" passes, a relative path such as "backup/store" is
    // rejected, and a null value throws NullPointerException here.
    if (!newValue.startsWith("/"))
    {
      throw new InvalidBackupPath( newValue );
    }

    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    File backupStat = new File(property.get(), "backupstat");
    // A missing marker file only triggers the notification; nothing here reverts the new value.
    if ( !backupStat.exists())
    {
      mNotifier.notify( new ZESimpleNotification(
          NotificationGroup.BACKUP,
          mPackageVendor.getCommercialName()+" Notification, Backup path not initialized",
          "Backup path not initialized: your storage backup device could be unmounted",
          SeverityLevel.WARNING,
          "", new String[0]
        )
      );
    }
  }
}
