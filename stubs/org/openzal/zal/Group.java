/*
 * Stand-in for the host mail server's ZAL layer: Group, a named set of addresses (a distribution
 * list or a dynamic group). Its members are the values of its member attribute.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Group extends Entry
{
  static final String A_member = "zimbraMailForwardingAddress";

  Group(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_mail, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.group;
  }

  public Domain getDomain()
  {
    String name = getName();
    return ProvisioningImp.sDirectory.findByName(ProvisioningImp.sDirectory.mDomains, name.substring(name.indexOf('@') + 1));
  }

  public Collection<String> getAliases()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraMailAlias);
  }

  public Collection<String> getPrefAllowAddressForDelegatedSender()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
  }

  public void setPrefAllowAddressForDelegatedSender(List<String> addresses)
  {
    setAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, addresses);
  }

  public Set<String> getAllMembersSet()
  {
    return getMultiAttrSet(A_member);
  }
}
