/*
 * Drive warning for moving something onto a file node; the destination's UUID is stored under the
 * nodeId key, so it must not be null.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveError;

public class DriveCannotMoveOnFile extends DriveError {

  public DriveCannotMoveOnFile(DriveNodeId destination) {
    super(SeverityLevel.WARNING, ErrorCodes.DRIVE_CANNOT_MOVE_ON_FILE);
    setDetail("nodeId", destination.getUuid());
  }
}
