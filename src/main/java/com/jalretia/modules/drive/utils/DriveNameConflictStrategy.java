/*
 * Lists the ways to handle a name clash; fromString matches names case-insensitively and maps
 * unknown or null text to Error.
 */
package com.jalretia.modules.drive.utils;

public enum DriveNameConflictStrategy {
  Rename,
  Override,
  Skip,
  AddVersion,
  Error;

  public static DriveNameConflictStrategy fromString(String parameter) {
    for(final DriveNameConflictStrategy value : DriveNameConflictStrategy.values())
      if(value.name().equalsIgnoreCase(parameter))
        return value;
    return Error;
  }
}
