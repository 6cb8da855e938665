/*
 * ZxError for a calendar item lacking a default invite, recording its id as "itemID".
 */
package com.jalretia.lib.Error;

public class MissingDefaultInviteOnCalItemError extends ZxError
{
  public MissingDefaultInviteOnCalItemError(int id)
  {
    super(ErrorCodes.MISSING_DEFAULT_INVITE_ON_CALENDAR_ITEM);
    setDetail("itemID", id);
  }
}
