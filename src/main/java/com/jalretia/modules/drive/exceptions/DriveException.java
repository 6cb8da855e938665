package com.jalretia.modules.drive.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Map;

/**
 * An unexpected failure inside the drive module. A wrapped ZxError keeps its code, severity and
 * details; any other cause, or a plain message, becomes a generic error.
 */
public class DriveException extends DriveError {

  public DriveException(ZxError error) {
    super(error.getSeverity(), error.getCode());
    for (Map.Entry<String, String> detail : error.getDetails().entrySet()) {
      setDetail(detail.getKey(), detail.getValue());
    }
    initCause(error);
  }

  public DriveException(Throwable cause) {
    super(ErrorCodes.GENERIC_ERROR);
    setDetail("details", cause == null ? "" : ": " + ZEUtils.exceptionToString(cause));
    initCause(cause);
  }

  public DriveException(String message) {
    super(ErrorCodes.GENERIC_ERROR);
    setDetail("details", ": " + message);
  }

  protected DriveException(SeverityLevel severity, ErrorCode code) {
    super(severity, code);
  }
}
