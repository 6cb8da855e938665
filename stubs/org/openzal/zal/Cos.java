/*
 * Stand-in for the host mail server's ZAL layer: Cos, a class of service: the settings that apply
 * to the accounts in it where they set none of their own.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Cos extends Entry
{
  Cos(Map<String, ?> attrs)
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
    return TargetType.cos;
  }

  public String getNotes()
  {
    return getAttr(ProvisioningImp.A_zimbraNotes, false);
  }

  public Collection<String> getACE()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraACE);
  }

  public void setACE(List<String> aces)
  {
    setAttr(ProvisioningImp.A_zimbraACE, aces);
  }
}
