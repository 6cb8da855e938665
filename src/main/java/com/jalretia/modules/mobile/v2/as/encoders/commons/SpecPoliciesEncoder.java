/*
 * Maps a PolicyType to an int through translateInWbml; the values are chosen by each
 * implementation.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

public interface SpecPoliciesEncoder {

  int translateInWbml(PolicyType policyType);
}
