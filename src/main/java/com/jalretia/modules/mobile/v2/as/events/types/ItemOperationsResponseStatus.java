/*
 * Maps item operation results to integer codes through getCode. Code 13 is skipped, and
 * MissingElements and NotSupported jump to 155 and 156. There is no code-to-constant lookup here.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum ItemOperationsResponseStatus {
  Success(1),
  ProtocolError(2),
  ServerError(3),
  BadURI(4),
  LibraryAccessDenied(5),
  NotFound(6),
  ServerUnreachable(7),
  InvalidByteRange(8),
  UnknownStore(9),
  FileIsEmpty(10),
  DataSizeTooLarge(11),
  IOError(12),
  FailedItemConversion(14),
  InvalidAttachmentsId(15),
  ResourceAccessDenied(16),
  PartialSuccess(17),
  AuthRequired(18),
  MissingElements(155),
  NotSupported(156);

  private final int mCode;

  ItemOperationsResponseStatus(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
