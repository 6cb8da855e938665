/*
 * Policy status results with codes 1 to 5; getCode fulfils the PolicyStatus interface, so these
 * constants can be handled as that type.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.PolicyStatus;

public enum PolicyStatusResponse implements PolicyStatus {
  Success(1),
  NoPolicy(2),
  UnknownPolicy(3),
  CorruptedPolicy(4),
  WrongPolicyAcknowledged(5);

  private final int mCode;

  PolicyStatusResponse(int code) {
    mCode = code;
  }

  @Override
  public int getCode() {
    return mCode;
  }
}
