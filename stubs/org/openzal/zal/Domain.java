/*
 * Stand-in for the host mail server's ZAL layer: Domain, a mail domain of the in-memory directory.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Domain extends Entry
{
  Domain(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_zimbraDomainName, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.domain;
  }

  /**
   * -1 (no limit) while the domain has no maximum set.
   */
  public int getDomainMaxAccounts()
  {
    return getIntAttr(ProvisioningImp.A_zimbraDomainMaxAccounts, -1);
  }

  public long getMailDomainQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraMailDomainQuota, 0L);
  }

  public String getDomainDefaultCOSId()
  {
    return getAttr(ProvisioningImp.A_zimbraDomainDefaultCOSId, false);
  }

  public Collection<String> getDomainCOSMaxAccounts()
  {
    return getMultiAttrSet(ProvisioningImp.A_zimbraDomainCOSMaxAccounts);
  }

  public String getAuthMech()
  {
    return getAttr(ProvisioningImp.A_zimbraAuthMech, false);
  }

  public String getPublicHostname()
  {
    return getAttr(ProvisioningImp.A_zimbraPublicServiceHostname, false);
  }

  public String getPublicProtocol()
  {
    return getAttr(ProvisioningImp.A_zimbraPublicServiceProtocol, false);
  }

  public String getWebClientLoginURL()
  {
    return getAttr(ProvisioningImp.A_zimbraWebClientLoginURL, false);
  }

  public String getDomainAliasTargetId()
  {
    return getAttr(ProvisioningImp.A_zimbraDomainAliasTargetId, false);
  }

  public void setDomainTypeAsString(String type)
  {
    setAttr(ProvisioningImp.A_zimbraDomainType, type);
  }

  public List<String> getGalAccountIds()
  {
    return new ArrayList<String>(getMultiAttr(ProvisioningImp.A_zimbraGalAccountId));
  }

  /*
   * Accounts of the domain can be checked against an outside LDAP server: the domain's auth
   * mechanism is ldap or ad and it names the server.
   */
  public boolean isExternalLdapAuthAvailable()
  {
    String mech = getAuthMech();
    return ("ldap".equals(mech) || "ad".equals(mech)) && !getMultiAttr(ProvisioningImp.A_zimbraAuthLdapURL).isEmpty();
  }

  public DomainStatus getStatus()
  {
    String status = getAttr(ProvisioningImp.A_zimbraDomainStatus, false);
    return status == null ? null : new DomainStatus(status);
  }
}
