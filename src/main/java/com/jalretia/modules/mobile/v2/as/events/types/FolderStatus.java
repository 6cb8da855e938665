/*
 * Pairs folder operation results with integer codes; codes 4, 7 and 8 have no constant, and the
 * enum has no reverse lookup.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum FolderStatus {
  Success(1),
  AlreadyExist(2),
  SpecialSystemFolder(3),
  NotFound(5),
  ServerError(6),
  InvalidSynchronization(9),
  MalformedRequest(10),
  UnknownError(11),
  UnKnowCode(12);

  private final int mCode;

  FolderStatus(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
