package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

import java.io.IOException;
import java.util.List;

/**
 * Writes each policy the version knows as one element; policies the version lacks are left out.
 * A policy holding a list (the application lists) gets one child per entry, separated by commas
 * in its value.
 */
public class PoliciesEncoder
{
  private static final int TAG_APPLICATION_NAME = 0xE38;
  private static final int TAG_HASH             = 0xE3A;

  private final SpecPoliciesEncoder mSpecPoliciesEncoder;

  public PoliciesEncoder(SpecPoliciesEncoder specPoliciesEncoder)
  {
    mSpecPoliciesEncoder = specPoliciesEncoder;
  }

  public void encode(AsWriter writer, List<ZxPair<PolicyType, String>> policies) throws IOException
  {
    for (ZxPair<PolicyType, String> policy : policies)
    {
      int tag = mSpecPoliciesEncoder.translateInWbml(policy.first());
      if (tag < 0)
      {
        continue;
      }
      if (policy.first() == PolicyType.UnapprovedInROMApplicationList
        || policy.first() == PolicyType.ApprovedApplicationList)
      {
        int childTag = policy.first() == PolicyType.ApprovedApplicationList ? TAG_HASH : TAG_APPLICATION_NAME;
        writer.writeTagWithContent(tag);
        for (String entry : policy.second().split(","))
        {
          if (!entry.trim().isEmpty())
          {
            writer.writeTagWithContent(childTag, entry.trim());
          }
        }
        writer.writeEndTag();
      }
      else
      {
        writer.writeTagWithContent(tag, policy.second());
      }
    }
  }
}
