package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

import java.io.IOException;
import java.util.List;

public interface ProvisionDataEncoder
{
  /**
   * Writes the policies inside the Data element of a Provision response.
   */
  void encode(AsWriter writer, List<ZxPair<PolicyType, String>> policies) throws IOException;
}
