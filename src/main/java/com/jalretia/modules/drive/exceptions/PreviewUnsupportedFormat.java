/*
 * Warning-level drive error under code PREVIEW_UNSUPPORTED_FORMAT that records the node id and the
 * unsupported format as its two details.
 */
package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No previewer handles this content type.
 */
public class PreviewUnsupportedFormat extends DriveError {

  public PreviewUnsupportedFormat(String nodeId, String format) {
    super(SeverityLevel.WARNING, DriveErrorCodes.PREVIEW_UNSUPPORTED_FORMAT);
    setDetail("nodeId", nodeId);
    setDetail("format", format);
  }
}
