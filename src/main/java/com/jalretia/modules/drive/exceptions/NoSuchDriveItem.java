/*
 * Takes either a node id, stored as its toString, or a raw string, stored as given; either one
 * fills {item}.
 */
package com.jalretia.modules.drive.exceptions;

import com.jalretia.modules.drive.DriveNodeId;
import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No drive node with this id.
 */
public class NoSuchDriveItem extends DriveError {

  public NoSuchDriveItem(DriveNodeId item) {
    super(SeverityLevel.WARNING, DriveErrorCodes.NO_SUCH_DRIVE_ITEM);
    // The detail is whatever DriveNodeId.toString renders, not a separate field.
    setDetail("item", item.toString());
  }

  public NoSuchDriveItem(String item) {
    super(SeverityLevel.WARNING, DriveErrorCodes.NO_SUCH_DRIVE_ITEM);
    setDetail("item", item);
  }
}
