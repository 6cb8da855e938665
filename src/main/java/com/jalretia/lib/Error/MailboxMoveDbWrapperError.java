/*
 * Wraps another ZxError under the db-wrapper code and takes over its severity. It records the
 * given info and the wrapped error's message as details.
 */
package com.jalretia.lib.Error;

import java.util.HashMap;

public class MailboxMoveDbWrapperError extends ZxError
{

  public MailboxMoveDbWrapperError(String info, ZxError error)
  {
    super(error.getSeverity(), ErrorCodes.MAILBOX_MOVE_DB_ERROR_WRAPPER);
    mInfo = info;
    mZxError = error;
    setDetail("db_info", mInfo);
    setDetail("other_error", mZxError.getMessage());
  }

  @Override
  public HashMap<String, String> getDetails()
  {
    HashMap<String, String> thisDetails = super.getDetails();
    // The wrapped error's details are merged in last, so on a shared key its value replaces this
    // error's own.
    thisDetails.putAll(mZxError.getDetails());
    return thisDetails;
  }

  private final String mInfo;
  private final ZxError mZxError;

}
