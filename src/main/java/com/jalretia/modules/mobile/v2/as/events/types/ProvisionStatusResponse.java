/*
 * Provisioning outcomes paired with integer codes, read through getCode; there is no reverse
 * lookup.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum ProvisionStatusResponse {
  Success(1),
  ProtocolError(2),
  GeneralServerError(3),
  NoPolicyForThisClient(0x02);

  private final int mCode;

  ProvisionStatusResponse(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
