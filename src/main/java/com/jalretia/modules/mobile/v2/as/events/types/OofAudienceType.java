/*
 * Out-of-office audience kinds, each tied to a numeric tag.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum OofAudienceType {
  INTERNAL(4622),
  KNOWN_EXTERNAL(4623),
  UNKNOWN_EXTERNAL(4624);

  private final int mTag;

  OofAudienceType(int tag) {
    mTag = tag;
  }

  public int getTag() {
    return mTag;
  }

  /**
   * Takes the same number that getTag returns, so fromCode(4623) is KNOWN_EXTERNAL; any other
   * value throws a RuntimeException.
   */
  public static OofAudienceType fromCode(int code) {
    switch (code) {
      case 4622:
        return INTERNAL;
      case 4623:
        return KNOWN_EXTERNAL;
      case 4624:
        return UNKNOWN_EXTERNAL;
      default:
        throw new RuntimeException("Invalid code " + code);
    }
  }
}
