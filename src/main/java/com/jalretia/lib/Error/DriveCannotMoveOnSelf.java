/*
 * Drive warning for moving a node onto itself; the node's UUID is stored under the nodeId key, so
 * the node must not be null.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveError;

public class DriveCannotMoveOnSelf extends DriveError {

  public DriveCannotMoveOnSelf(DriveNodeId nodeId) {
    super(SeverityLevel.WARNING, ErrorCodes.DRIVE_CANNOT_MOVE_ON_SELF);
    setDetail("nodeId",nodeId.getUuid());
  }

}
