/*
 * A warning carrying the missing link id under {link}.
 */
package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No public link with this id.
 */
public class DriveLinkNotFound extends DriveError {

  public DriveLinkNotFound(String link) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_LINK_NOT_FOUND);
    setDetail("link", link);
  }
}
