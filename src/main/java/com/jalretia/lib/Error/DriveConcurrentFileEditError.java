/*
 * Drive error at ERROR severity for concurrent edits of one file; the nodeId detail holds the
 * string that the node id's toString returns.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveError;

public class DriveConcurrentFileEditError extends DriveError {

  public DriveConcurrentFileEditError(DriveNodeId file) {
    super(SeverityLevel.ERROR, ErrorCodes.DRIVE_CONCURRENT_EDIT_ERROR);
    setDetail("nodeId",file.toString());
  }
}
