/*
 * Carries what a Provision response sends with new policies: a PolicyStatusResponse, the new
 * policy key, and the policy settings as pairs of PolicyType and string value. Jackson builds it
 * from "status", "key" and "policyValueList". encode passes it to the Encoder's overload for this
 * class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.events.types.PolicyStatusResponse;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

import java.io.IOException;
import java.util.List;

/**
 * The policies sent to the device in a Provision response, under a new policy key.
 */
public class SendPoliciesEvent implements Event
{
  private final PolicyStatusResponse mStatus;
  private final String mKey;
  /**
   * The list is kept in the given order with no de-duplication, so a PolicyType that appears twice
   * stays twice. Every value is a string, whatever kind of setting the policy is.
   */
  private final List<ZxPair<PolicyType, String>> mPolicyValueList;

  @JsonCreator
  public SendPoliciesEvent(
    @JsonProperty("status") PolicyStatusResponse status,
    @JsonProperty("key") String key,
    @JsonProperty("policyValueList") List<ZxPair<PolicyType, String>> policyValueList
  )
  {
    mStatus = status;
    mKey = key;
    mPolicyValueList = policyValueList;
  }

  public PolicyStatusResponse getStatus()
  {
    return mStatus;
  }

  public String getKey()
  {
    return mKey;
  }

  public List<ZxPair<PolicyType, String>> getPolicyValueList()
  {
    return mPolicyValueList;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The call resolves to the Encoder overload that takes SendPoliciesEvent.
    encoder.encode(writer, this);
  }
}
