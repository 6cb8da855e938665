package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

/**
 * A server configuration backup that is missing, unreadable or lacks what it should hold.
 */
public class CoherencyCheckServerConfigurationsException extends ZxError
{
  public CoherencyCheckServerConfigurationsException(String error)
  {
    super(ErrorCodes.INVALID_SERVER_CONFIG);
    setDetail("error", error);
  }

  public CoherencyCheckServerConfigurationsException(Throwable cause)
  {
    this(String.valueOf(cause.getMessage()));
    initCause(cause);
  }
}
