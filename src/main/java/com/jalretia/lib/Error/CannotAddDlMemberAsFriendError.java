/*
 * Error with the fixed CANNOT_ADD_DL_MEMBER_AS_FRIEND code and no details.
 */
package com.jalretia.lib.Error;

public class CannotAddDlMemberAsFriendError extends ZxError
{
  public CannotAddDlMemberAsFriendError()
  {
    super(ErrorCodes.CANNOT_ADD_DL_MEMBER_AS_FRIEND);
  }
}
