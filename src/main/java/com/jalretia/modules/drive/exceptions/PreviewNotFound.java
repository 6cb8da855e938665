package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No preview is stored for this node.
 */
public class PreviewNotFound extends DriveError {

  public PreviewNotFound(String nodeId) {
    super(SeverityLevel.WARNING, DriveErrorCodes.PREVIEW_NOT_FOUND);
    setDetail("nodeId", nodeId);
  }
}
