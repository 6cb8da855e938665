/*
 * Sync result statuses with codes written in hex: 0x0C to 0x10 are 12 to 16,
 * NeedProvisioningUpdate is 0x8E (142), and 2, 10 and 11 have no constant.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum SyncStatus {
  Success(0x01),
  InvalidSyncKey(0x03),
  ProtocolError(0x04),
  ServerError(0x05),
  ConversionError(0x06),
  Conflict(0x07),
  NotFound(0x08),
  CannotBeCompleted(0x09),
  FolderHierarchyChanged(0x0C),
  NotComplete(0x0D),
  InvalidWaitOrHeartBeat(0x0E),
  InvalidSync(0x0F),
  Retry(0x10),

  NeedProvisioningUpdate(0x8E);

  private int mCode;

  SyncStatus(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
