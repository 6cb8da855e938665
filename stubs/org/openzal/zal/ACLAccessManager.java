/*
 * Stand-in for the host mail server's ZAL layer: ACLAccessManager, which tells what an
 * administrator may do. A global administrator may do anything; a delegated administrator acts on
 * the accounts and groups of the domains where it (or a group it is in) holds domainAdminRights or
 * domainAdminConsoleRights, and on a group it holds a right on.
 */
package org.openzal.zal;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ACLAccessManager
{
  private static final List<String> sDomainAdminRights = Arrays.asList(RightConstants.RT_domainAdminRights, "domainAdminConsoleRights");

  public boolean canModifyAccountStatus(Account admin, Account target)
  {
    if (admin.isIsAdminAccount())
    {
      return true;
    }
    Domain domain = new ProvisioningImp().getDomainByName(target.getDomainName());
    return admin.isIsDelegatedAdminAccount() && domain != null && holds(admin, domain, sDomainAdminRights);
  }

  public boolean canAccessGroup(Account admin, Group group)
  {
    if (group == null)
    {
      return false;
    }
    if (admin.isIsAdminAccount())
    {
      return true;
    }
    Domain domain = group.getDomain();
    return admin.isIsDelegatedAdminAccount()
      && (holds(admin, group, null) || (domain != null && holds(admin, domain, sDomainAdminRights)));
  }

  /*
   * The admin, or a list it is in, holds one of the rights (any right where rights is null) on
   * the entry, and it is not denied.
   */
  private static boolean holds(Account admin, Entry entry, List<String> rights)
  {
    Set<String> grantees = admin.getDistributionLists();
    grantees.add(admin.getId());
    for (String value : entry.getMultiAttr(ProvisioningImp.A_zimbraACE))
    {
      ACE ace = ACE.parse(value);
      if (ace != null && grantees.contains(ace.granteeId()) && (rights == null || rights.contains(ace.right()))
        && (ace.modifier() == null || ace.modifier().getModifier() != '-'))
      {
        return true;
      }
    }
    return false;
  }
}
