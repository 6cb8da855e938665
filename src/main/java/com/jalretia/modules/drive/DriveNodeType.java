/*
 * Three node kinds with short codes 0, 1 and 2, parsed from a code or from a case-insensitive
 * name.
 */
package com.jalretia.modules.drive;

public enum DriveNodeType {
  LocalStore((short) 0),
  Folder((short) 1),
  File((short) 2);

  private final short mValue;

  DriveNodeType(short value) {
    mValue = value;
  }

  public short toShort() {
    return mValue;
  }

  public static DriveNodeType fromShort(short type) {
    switch(type) {
      case 0:
        return LocalStore;
      case 1:
        return Folder;
      case 2:
      // Any code other than 0 or 1, such as 7, falls through to File.
      default:
        return File;
    }
  }

  public static DriveNodeType fromString(String typeString) {
    for(DriveNodeType type : values()) {
      if(type.name()
          .equalsIgnoreCase(typeString)) {
        return type;
      }
    }
    throw new UnsupportedOperationException("Unknown DriveNodeType " + typeString);
  }
}
