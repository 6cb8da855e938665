package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * The destination folder already holds a node with this name.
 */
public class DriveNameAlreadyExists extends DriveError {

  private final String mName;

  public DriveNameAlreadyExists(String name) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_NAME_ALREADY_EXISTS);
    setDetail("name", name);
    mName = name;
  }

  public String getName() {
    return mName;
  }
}
