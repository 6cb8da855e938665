/*
 * Drive warning raised when a folder would be moved into one of its own subfolders; it records the
 * source and destination node ids.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveError;

public class DriveCannotMoveFolderOnSubFolder extends DriveError {

  public DriveCannotMoveFolderOnSubFolder(DriveNodeId source,
                                   DriveNodeId destination) {
    super(SeverityLevel.WARNING,ErrorCodes.DRIVE_CANNOT_MOVE_FOLDER_ON_SUBFOLDER);

    // Both nodes are reduced to their UUIDs here, so neither may be null.
    setDetail("folderId",source.getUuid());
    setDetail("destinationId",destination.getUuid());
  }
}
