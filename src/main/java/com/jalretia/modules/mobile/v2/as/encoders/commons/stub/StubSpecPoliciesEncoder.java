package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

import com.jalretia.modules.mobile.v2.as.encoders.commons.SpecPoliciesEncoder;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

/**
 * A version with no provisioning document elements: every policy gives -1.
 */
public class StubSpecPoliciesEncoder implements SpecPoliciesEncoder
{
  @Override
  public int translateInWbml(PolicyType policyType)
  {
    return -1;
  }
}
