/*
 * Stand-in for the host mail server's ZAL layer: GlobalGrant, the one entry that holds the rights
 * granted on the whole system.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class GlobalGrant extends Entry
{
  GlobalGrant(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return "globalacltarget";
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.global;
  }
}
