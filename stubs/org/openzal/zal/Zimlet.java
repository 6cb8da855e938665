/*
 * Stand-in for the host mail server's ZAL layer: Zimlet, a zimlet (a web client add-on) known to the directory.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class Zimlet extends Entry
{
  Zimlet(Map<String, ?> attrs)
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
    return TargetType.zimlet;
  }
}
