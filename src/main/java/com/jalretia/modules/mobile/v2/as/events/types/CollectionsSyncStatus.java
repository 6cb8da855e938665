/*
 * Pairs collection sync outcomes with integer codes; codes 7, 8 and 141 have no constant, and the
 * provisioning codes 140 to 144 are not listed in numeric order.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum CollectionsSyncStatus {
  Success(1),
  AlreadyExist(2),
  SpecialSystemFolder(3),
  FolderNotFound(4),
  ParentNotFound(5),
  ServerError(6),
  InvalidSynchronization(9),
  MalformedRequest(10),
  UnknownError(11),
  UnKnowCode(12),

  NeedProvisioning(142),
  NeedProvisioningRefresh(143),
  NeedProvisioningInvalid(144),
  NeedProvisioningWipe(140);

  private final int mCode;

  CollectionsSyncStatus(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
