/*
 * Stand-in for the host mail server's ZAL layer: XMPPComponent, an XMPP component known to the directory.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class XMPPComponent extends Entry
{
  XMPPComponent(Map<String, ?> attrs)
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
    return TargetType.xmppcomponent;
  }
}
