/*
 * Validates that a new backup hour setting is an integer from 0 to 23, rejecting anything else
 * with InvalidHourError, and after a value is set refreshes the purge and smart-scan cron services
 * so their schedules follow the new hour.
 */
package com.jalretia.modules.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidHourError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.modules.backup.services.PurgeOperationCronService;
import com.jalretia.modules.backup.services.SmartScanCronService;

@Singleton
public class BackupCronServicesTimeListener implements PropertySetListener
{
  private final PurgeOperationCronService mPurgeOperationCronService;
  private final SmartScanCronService mSmartScanCronService;

  @Inject
  public BackupCronServicesTimeListener(
    PurgeOperationCronService purgeOperationCronService,
    SmartScanCronService smartScanCronService
  )
  {
    mPurgeOperationCronService = purgeOperationCronService;
    mSmartScanCronService = smartScanCronService;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidHourError
  {
    int hour;
    try
    {
      hour = Integer.parseInt( newValue );
    }
    catch ( NumberFormatException e )
    {
      throw new InvalidHourError();
    }
    // Both bounds are inclusive: "0" and "23" pass, "24" and "-1" throw, and a padded "07" parses
    // to 7 and is accepted unchanged.
    if ( 0 <= hour && 23 >= hour )
    {
      return newValue;
    }
    else
    {
      throw new InvalidHourError();
    }
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    // The refresh runs whether or not the value actually changed, since oldValue is not consulted.
    mPurgeOperationCronService.refresh();
    mSmartScanCronService.refresh();
  }
}
