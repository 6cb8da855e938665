/*
 * Checks that a property is being set to an hour of the day, 0 to 23, and once the value is stored
 * asks the move operation service to refresh. The pre-set check returns the value unchanged or
 * throws InvalidHourError.
 */
package com.jalretia.modules.powerstore.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidHourError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.modules.powerstore.MoveOperationService;

@Singleton
public class RefreshMoveOperationsListener implements PropertySetListener
{
  private final MoveOperationService mMoveOperationService;

  @Inject
  public RefreshMoveOperationsListener(
      MoveOperationService moveOperationService
  )
  {
    mMoveOperationService = moveOperationService;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    try
    {
      // Accepts only integers 0 to 23 inclusive: "7" passes, "24" and "-1" fall through to the
      // throw below, and "abc", "" or " 7" make parseInt throw.
      if (0 <= Integer.parseInt(newValue) && 23 >= Integer.parseInt(newValue))
        return newValue;
    }
    catch (NumberFormatException e)
    {
      throw new InvalidHourError();
    }

    throw new InvalidHourError();
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    // The old value is not used; any successful set triggers a refresh.
    mMoveOperationService.refresh();
  }
}
