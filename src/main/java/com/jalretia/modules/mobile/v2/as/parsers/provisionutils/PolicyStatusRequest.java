/*
 * Maps the status codes 1 to 4 that a client sends in a policy element to constants; fromCode is
 * the inverse of getCode.
 */
package com.jalretia.modules.mobile.v2.as.parsers.provisionutils;

public enum PolicyStatusRequest implements PolicyStatus {
  Success(1),
  PartialSuccess(2),
  Failed(3),
  ProvisionedByThirdParty(4);

  private final int mCode;

  @Override
  public int getCode() {
    return mCode;
  }

  public static PolicyStatusRequest fromCode(int code) {
    switch (code) {
      case 1:
        return PolicyStatusRequest.Success;
      case 2:
        return PolicyStatusRequest.PartialSuccess;
      case 3:
        return PolicyStatusRequest.Failed;
      case 4:
        return PolicyStatusRequest.ProvisionedByThirdParty;
      default:
        // Any other code, such as 0 or 5, throws an unchecked RuntimeException instead of
        // CommandParsingFailed.
        throw new RuntimeException();
    }
  }

  PolicyStatusRequest(int code) {
    mCode = code;
  }
}
