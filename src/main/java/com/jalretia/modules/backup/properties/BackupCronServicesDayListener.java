/*
 * Validates that a new backup weekday setting is an integer from 1 to 7, rejecting anything else
 * with InvalidWeekdayError, and once a value has been set refreshes the purge and smart-scan cron
 * services so both pick up the new day.
 */
package com.jalretia.modules.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.InvalidWeekdayError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.modules.backup.services.PurgeOperationCronService;
import com.jalretia.modules.backup.services.SmartScanCronService;

@Singleton
public class BackupCronServicesDayListener implements PropertySetListener
{
  private final PurgeOperationCronService mPurgeOperationCronService;
  private final SmartScanCronService mSmartScanCronService;

  @Inject
  public BackupCronServicesDayListener(
    PurgeOperationCronService purgeOperationCronService,
    SmartScanCronService smartScanCronService
  )
  {
    mPurgeOperationCronService = purgeOperationCronService;
    mSmartScanCronService = smartScanCronService;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    int day;
    try
    {
      // Integer.parseInt accepts a leading sign but not surrounding spaces, so "+3" passes while "
      // 3" is rejected.
      day = Integer.parseInt( newValue );
    }
    catch ( NumberFormatException e )
    {
      throw new InvalidWeekdayError();
    }
    if ( 1 <= day && 7 >= day )
    {
      // The string is returned exactly as given, so "+3" comes back as "+3" rather than "3".
      return newValue;
    }
    else
    {
      throw new InvalidWeekdayError();
    }
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    mPurgeOperationCronService.refresh();
    mSmartScanCronService.refresh();
  }
}
