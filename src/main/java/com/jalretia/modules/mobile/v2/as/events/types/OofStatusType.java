/*
 * Out-of-office result statuses with codes 1 to 7 and a reverse lookup from code.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum OofStatusType {
  SUCCESS(1),
  PROTOCOL_ERROR(2),
  ACCESS_DENIED(3),
  SERVER_UNAVAILABLE(4),
  INVALID_ARGUMENT(5),
  CONFLICTING_ARGUMENTS(6),
  DENIED_BY_POLICY(7);

  private final int mCode;

  /**
   * The argument is named tag but is stored as the status code that getCode returns.
   */
  OofStatusType(int tag) {
    mCode = tag;
  }

  public int getCode() {
    return mCode;
  }

  /**
   * Inverse of getCode: fromCode(3) gives ACCESS_DENIED, while 0 or 8 throws a RuntimeException
   * naming the code.
   */
  public static OofStatusType fromCode(int code) {
    switch (code) {
      case 1:
        return SUCCESS;
      case 2:
        return PROTOCOL_ERROR;
      case 3:
        return ACCESS_DENIED;
      case 4:
        return SERVER_UNAVAILABLE;
      case 5:
        return INVALID_ARGUMENT;
      case 6:
        return CONFLICTING_ARGUMENTS;
      case 7:
        return DENIED_BY_POLICY;
      default:
        throw new RuntimeException("Invalid code " + code);
    }
  }
}
