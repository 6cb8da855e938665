/*
 * Error for a failure reported by a remote call: it is always raised at ERROR severity with the
 * remote-exception code, records the message and the original code string as details, and tags
 * whether authentication or authorization failed.
 */
package com.jalretia.modules.auth.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class RemoteErrorException extends ZxError {

  private final Type type;

  public RemoteErrorException(
      ErrorCode errorcode,
      String message,
      Type type
  ) {
    super(SeverityLevel.ERROR, ErrorCodes.REMOTE_EXCEPTION_ERROR);
    setDetail("exception", message);
    setDetail("error", errorcode.getCodeString());
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  public enum Type {
    AUTHENTICATION, AUTHORIZATION
  }
}
