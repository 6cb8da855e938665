/*
 * Accepts a data retention setting only if it parses as a non-negative integer, so "0" is allowed
 * while "-1" or "ten" raise InvalidBackupRetentionDaysError; nothing happens after the value is
 * set.
 */
package com.jalretia.modules.backup.properties;

import com.jalretia.lib.Error.InvalidBackupRetentionDaysError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

public class SetDataRetentionDaysListener implements PropertySetListener
{

  @Override
  public String onPreSet(
    Property property, String newValue
  )
    throws InvalidValueForPropertyError
  {
    try
    {
      int retentionDays = Integer.parseInt( newValue );

      // This error is not a NumberFormatException, so it escapes the catch below unchanged.
      if ( retentionDays < 0 )
      {
        throw new InvalidBackupRetentionDaysError();
      }
    }
    catch ( NumberFormatException ex )
    {
      throw new InvalidBackupRetentionDaysError();
    }

    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
  }
}
