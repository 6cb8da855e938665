package com.tordara.jalretia.lib.log;

/**
 * Levels in increasing order of severity; writers compare them with compareTo. The byte form is
 * what the configuration stores (0 is debug, 1 information).
 */
public enum SeverityLevel {
  TRACE((byte) -1),
  DEBUG((byte) 0),
  INFORMATION((byte) 1),
  WARNING((byte) 2),
  ERROR((byte) 3),
  CRITICAL((byte) 4);

  private final byte mValue;

  SeverityLevel(byte value) {
    mValue = value;
  }

  public byte toByte() {
    return mValue;
  }

  public static SeverityLevel fromByte(byte value) {
    for (SeverityLevel level : values()) {
      if (level.mValue == value) {
        return level;
      }
    }
    throw new IllegalArgumentException("Invalid severity level: " + value);
  }
}
