package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The preview of a node could not be made.
 */
public class PreviewGenerationError extends DriveError {

  public PreviewGenerationError(String nodeId, Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.PREVIEW_GENERATION_ERROR);
    setDetail("nodeId", nodeId);
    setDetail("details", cause.getMessage());
    initCause(cause);
  }
}
