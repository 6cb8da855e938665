/*
 * One constructor passes only the code and leaves severity to ZxError; the other sets the severity
 * explicitly.
 */
package com.jalretia.modules.drive.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * Base of the drive module's errors.
 */
public class DriveError extends ZxError {

  public DriveError(ErrorCode code) {
    super(code);
  }

  public DriveError(SeverityLevel severity, ErrorCode code) {
    super(severity, code);
  }
}
