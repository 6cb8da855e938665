/*
 * Immutable result of PolicyParser for one policy element, holding its provisioning type, key and
 * client-reported status; each is empty when its element was missing, and the key is also empty
 * when sent without content.
 */
package com.jalretia.modules.mobile.v2.as.parsers.provisionutils;

import com.jalretia.lib.Optional;

public class Policy {
  private final Optional<ProvisionType> mPolicyType;
  private final Optional<String> mPolicyKey;
  private final Optional<PolicyStatusRequest> mStatus;

  public Optional<String> getPolicyKey() {
    return mPolicyKey;
  }

  public Optional<PolicyStatusRequest> getPolicyStatus() {
    return mStatus;
  }

  public Optional<ProvisionType> getPolicyType() {
    return mPolicyType;
  }

  public Policy(
      Optional<ProvisionType> policyType,
      Optional<String> policyKey,
      Optional<PolicyStatusRequest> status) {
    mPolicyType = policyType;
    mPolicyKey = policyKey;
    mStatus = status;
  }
}
