/*
 * Wraps the policy elements that PoliciesEncoder writes in one EASProvisionDoc container. Which
 * policies appear depends on the SpecPoliciesEncoder that PoliciesEncoder was built with.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.PoliciesEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.ProvisionDataEncoder;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

import java.io.IOException;
import java.util.List;

/**
 * Writes the policies as an EASProvisionDoc element (12.0 and later).
 */
public class ProvisionDataEncoder120 implements ProvisionDataEncoder
{
  private static final int TAG_EAS_PROVISION_DOC = 0xE0D;

  private final PoliciesEncoder mPoliciesEncoder;

  public ProvisionDataEncoder120(PoliciesEncoder policiesEncoder)
  {
    mPoliciesEncoder = policiesEncoder;
  }

  @Override
  public void encode(AsWriter writer, List<ZxPair<PolicyType, String>> policies) throws IOException
  {
    writer.writeTagWithContent(TAG_EAS_PROVISION_DOC);
    // Must sit between the open and end tags; an empty list still writes the container, just
    // empty.
    mPoliciesEncoder.encode(writer, policies);
    writer.writeEndTag();
  }
}
