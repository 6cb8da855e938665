/*
 * Stand-in for the host mail server's ZAL layer: UCService, a unified-communication service known to the directory.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class UCService extends Entry
{
  UCService(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_cn, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.ucservice;
  }
}
