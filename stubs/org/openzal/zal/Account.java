/*
 * Stand-in for the host mail server's ZAL layer: Account, a mail account of the in-memory
 * directory. Its settings are attributes; where the account sets none, its COS's apply. It keeps
 * its identities, signatures and data sources. The project's log context takes it as an IAccount,
 * so accounts are equal when their ids are.
 */
package org.openzal.zal;

import com.tordara.jalretia.contracts.IAccount;
import com.zimbra.cs.ldap.LdapDateUtil;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.extension.ConfigZimletStatus;
import org.openzal.zal.provisioning.TargetType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Account extends Entry implements IAccount
{
  private final List<Identity> mIdentities = new ArrayList<Identity>();
  private final List<Signature> mSignatures = new ArrayList<Signature>();
  private final List<DataSource> mDataSources = new ArrayList<DataSource>();

  Account(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_zimbraMailDeliveryAddress, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.account;
  }

  @Override
  protected Entry getDefaults()
  {
    return getCOS();
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof Account && getId().equals(((Account) other).getId());
  }

  @Override
  public int hashCode()
  {
    return getId().hashCode();
  }

  @Override
  public String getServerHostname()
  {
    return getMailHost();
  }

  public String getCn()
  {
    return getAttr(ProvisioningImp.A_cn, false);
  }

  public String getDisplayName()
  {
    return getAttr(ProvisioningImp.A_zimbraDisplayName, false);
  }

  public String getGivenName()
  {
    return getAttr(ProvisioningImp.A_zimbraGivenName, false);
  }

  public Collection<String> getMailDeliveryAddress()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraMailDeliveryAddress);
  }

  public String getPrefFromAddress()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefFromAddress, false);
  }

  public String getPrefFromDisplay()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefFromDisplay, false);
  }

  public Collection<String> getAliases()
  {
    return getMailAlias();
  }

  public String getMailSieveScript()
  {
    return getAttr(ProvisioningImp.A_zimbraMailSieveScript, false);
  }

  public boolean addressMatchesAccount(String address)
  {
    return hasAddress(address);
  }

  public boolean hasAddress(String address)
  {
    if (address.equalsIgnoreCase(getName()))
    {
      return true;
    }
    for (String alias : getMailAlias())
    {
      if (address.equalsIgnoreCase(alias))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isAllowAnyFromAddress()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraAllowAnyFromAddress, false);
  }

  public Collection<String> getAllowFromAddress()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraAllowFromAddress);
  }

  public Collection<String> getPrefAllowAddressForDelegatedSender()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
  }

  public void setPrefAllowAddressForDelegatedSender(List<String> addresses)
  {
    setAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, addresses);
  }

  public Collection<String> getChildAccount()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraChildAccount);
  }

  public Collection<String> getChildVisibleAccount()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraChildVisibleAccount);
  }

  public Collection<String> getPrefChildVisibleAccount()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefChildVisibleAccount);
  }

  public boolean isFeatureMobileSyncEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraFeatureMobileSyncEnabled, false);
  }

  public boolean isFeatureSMIMEEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraFeatureSMIMEEnabled, false);
  }

  public boolean isNE2FAEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraTwoFactorAuthEnabled, false);
  }

  /*
   * The password must be changed, or is older than zimbraPasswordMaxAge days (0: no limit).
   */
  public boolean isPasswordNoMoreValid()
  {
    if (getBooleanAttr(ProvisioningImp.A_zimbraPasswordMustChange, false))
    {
      return true;
    }
    int maxAge = getIntAttr(ProvisioningImp.A_zimbraPasswordMaxAge, 0);
    Date modified = LdapDateUtil.parseGeneralizedTime(getAttr(ProvisioningImp.A_zimbraPasswordModifiedTime, false));
    return maxAge > 0 && modified != null && modified.getTime() + maxAge * 86400000L < System.currentTimeMillis();
  }

  public String getLastLogonTime()
  {
    return getAttr(ProvisioningImp.A_zimbraLastLogonTimestamp, false);
  }

  public void setLastLogonTime(String time)
  {
    setAttr(ProvisioningImp.A_zimbraLastLogonTimestamp, time);
  }

  /*
   * The zone of zimbraPrefTimeZoneId (a Java zone id), else this machine's.
   */
  public ICalendarTimezone getAccountTimeZone()
  {
    String id = getAttr(ProvisioningImp.A_zimbraPrefTimeZoneId, true);
    TimeZone zone = id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    return new ICalendarTimezone(zone.getID(), zone.getRawOffset(), zone.getRawOffset() + zone.getDSTSavings());
  }

  /*
   * The identity the account's own name and settings make, that every account has.
   */
  public Identity getDefaultIdentity()
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraPrefIdentityId, getId());
    attrs.put(ProvisioningImp.A_zimbraPrefIdentityName, "DEFAULT");
    attrs.put(ProvisioningImp.A_zimbraPrefFromAddress, getPrefFromAddress() == null ? getName() : getPrefFromAddress());
    attrs.put(ProvisioningImp.A_zimbraPrefFromDisplay, getPrefFromDisplay() == null ? getDisplayName() : getPrefFromDisplay());
    return new Identity(this, attrs);
  }

  /*
   * The stand-in runs no data source imports, so there is none to update or cancel, and none
   * running.
   */
  public void updateAllDataSources()
  {
  }

  public void cancelAllDataSources()
  {
  }

  public List<String> cancelAllDataSourcesAndGetRunningIds(List<String> ids)
  {
    return new ArrayList<String>();
  }

  public String getMail()
  {
    return getAttr(ProvisioningImp.A_mail, false);
  }

  public String getDomainName()
  {
    String name = getName();
    return name.substring(name.indexOf('@') + 1);
  }

  public String getDomainId()
  {
    Domain domain = ProvisioningImp.sDirectory.findByName(ProvisioningImp.sDirectory.mDomains, getDomainName());
    return domain == null ? null : domain.getId();
  }

  public String getCOSId()
  {
    return getAttr(ProvisioningImp.A_zimbraCOSId, false);
  }

  /*
   * The account's own COS, else its domain's default COS, else the COS named "default".
   */
  public Cos getCOS()
  {
    ProvisioningImp.Directory directory = ProvisioningImp.sDirectory;
    Cos cos = getCOSId() == null ? null : directory.mCos.get(getCOSId());
    if (cos == null)
    {
      Domain domain = directory.findByName(directory.mDomains, getDomainName());
      String defaultCosId = domain == null ? null : domain.getDomainDefaultCOSId();
      cos = defaultCosId == null ? null : directory.mCos.get(defaultCosId);
    }
    if (cos == null)
    {
      cos = directory.findByName(directory.mCos, ProvisioningImp.DEFAULT_COS_NAME);
    }
    return cos;
  }

  public String getMailHost()
  {
    return getAttr(ProvisioningImp.A_zimbraMailHost, false);
  }

  public boolean isLocalAccount()
  {
    String mailHost = getMailHost();
    return mailHost != null && mailHost.equalsIgnoreCase(ProvisioningImp.sDirectory.localServer().getServerHostname());
  }

  public boolean isCalendarResource()
  {
    return false;
  }

  public boolean isIsAdminAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsAdminAccount, false);
  }

  public boolean isIsDelegatedAdminAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, false);
  }

  public boolean isIsSystemResource()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsSystemResource, false);
  }

  public boolean isIsSystemAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsSystemAccount, false);
  }

  public void setIsSystemAccount(boolean isSystemAccount)
  {
    setAttr(ProvisioningImp.A_zimbraIsSystemAccount, isSystemAccount);
  }

  public boolean isIsExternalVirtualAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsExternalVirtualAccount, false);
  }

  public AccountStatus getAccountStatus()
  {
    String status = getAttr(ProvisioningImp.A_zimbraAccountStatus, false);
    return status == null ? null : new AccountStatus(status);
  }

  public String getAccountStatus(Provisioning provisioning)
  {
    return getAccountStatusAsString();
  }

  public String getAccountStatusAsString()
  {
    return getAttr(ProvisioningImp.A_zimbraAccountStatus, false);
  }

  public void setAccountStatus(AccountStatus status)
  {
    setAttr(ProvisioningImp.A_zimbraAccountStatus, status.toString());
  }

  public long getMailQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraMailQuota, 0L);
  }

  /*
   * -1 where the account has none: the delegation code removes the attribute for "no right to
   * grant quotas" (-1) and keeps 0 for unlimited quotas.
   */
  public long getDomainAdminMaxMailQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, -1L);
  }

  public long getMailTrashLifetime()
  {
    return getTimeInterval(ProvisioningImp.A_zimbraMailTrashLifetime, 0L);
  }

  public long getPrefTrashLifetime()
  {
    return getTimeInterval(ProvisioningImp.A_zimbraPrefTrashLifetime, 0L);
  }

  public Collection<String> getMailAlias()
  {
    return getMultiAttrSet(ProvisioningImp.A_zimbraMailAlias);
  }

  /*
   * Adds an address the account also receives mail at; it must not name another account.
   */
  public void addAlias(String alias)
  {
    ProvisioningImp.Directory directory = ProvisioningImp.sDirectory;
    synchronized (directory)
    {
      Account owner = directory.accountByAddress(alias);
      if (owner != null)
      {
        if (owner == this)
        {
          return;
        }
        throw new AlreadyExistsException("alias " + alias + " already exists");
      }
      if (directory.findByName(directory.mDomains, alias.substring(alias.indexOf('@') + 1)) == null)
      {
        throw new NoSuchDomainException(alias.substring(alias.indexOf('@') + 1));
      }
      Map<String, Object> attrs = new HashMap<String, Object>();
      attrs.put("+" + ProvisioningImp.A_zimbraMailAlias, alias);
      attrs.put("+" + ProvisioningImp.A_mail, alias);
      modify(attrs);
    }
  }

  /*
   * The account's name and aliases, each also under every alias domain of its domain.
   */
  public Collection<String> getAllAddressesIncludeDomainAliases(Provisioning provisioning)
  {
    Set<String> addresses = new LinkedHashSet<String>();
    addresses.add(getName());
    addresses.addAll(getMailAlias());
    Set<String> all = new LinkedHashSet<String>(addresses);
    Domain domain = provisioning.getDomainByName(getDomainName());
    if (domain != null)
    {
      for (Domain alias : provisioning.getAllDomains())
      {
        if (domain.getId().equals(alias.getAttr(ProvisioningImp.A_zimbraDomainAliasTargetId, false)))
        {
          for (String address : addresses)
          {
            if (address.endsWith("@" + domain.getName()))
            {
              all.add(address.substring(0, address.indexOf('@') + 1) + alias.getName());
            }
          }
        }
      }
    }
    return all;
  }

  public void setAllowFromAddress(Collection<String> addresses)
  {
    setAttr(ProvisioningImp.A_zimbraAllowFromAddress, addresses);
  }

  /*
   * The ids of the distribution lists that hold the account, directly or through other lists.
   */
  public Set<String> getDistributionLists()
  {
    Set<String> ids = new HashSet<String>();
    for (DistributionList list : getDistributionLists(false, null))
    {
      ids.add(list.getId());
    }
    return ids;
  }

  /*
   * The distribution lists that hold the account (directOnly: only those naming it). via, where
   * given, gets for each indirect list the name of the list through which it holds the account.
   */
  public List<DistributionList> getDistributionLists(boolean directOnly, Map<String, String> via)
  {
    List<DistributionList> lists = new ArrayList<DistributionList>();
    Set<String> addresses = new HashSet<String>();
    addresses.add(getName().toLowerCase());
    for (String alias : getMailAlias())
    {
      addresses.add(alias.toLowerCase());
    }
    collectLists(addresses, null, directOnly, via, lists);
    return lists;
  }

  private static void collectLists(Set<String> addresses, String through, boolean directOnly, Map<String, String> via,
                                   List<DistributionList> lists)
  {
    for (Group group : ProvisioningImp.sDirectory.mGroups.values())
    {
      if (!(group instanceof DistributionList) || lists.contains(group))
      {
        continue;
      }
      for (String member : group.getMultiAttr(Group.A_member))
      {
        if (addresses.contains(member.toLowerCase()))
        {
          lists.add((DistributionList) group);
          if (through != null && via != null)
          {
            via.put(group.getName(), through);
          }
          if (!directOnly)
          {
            Set<String> listAddresses = new HashSet<String>();
            listAddresses.add(group.getName().toLowerCase());
            collectLists(listAddresses, group.getName(), false, via, lists);
          }
          break;
        }
      }
    }
  }

  /*
   * The ids of all groups that hold the account, directly or through other groups.
   */
  public Collection<String> getGroups()
  {
    return getDistributionLists();
  }

  /*
   * The zimlets the account's COS makes available, by name, each with how: a leading '!' in the
   * COS value makes it mandatory, '+' enabled, '-' disabled, none enabled.
   */
  public Map<String, ConfigZimletStatus> getUserAvailableZimlets()
  {
    Map<String, ConfigZimletStatus> zimlets = new LinkedHashMap<String, ConfigZimletStatus>();
    for (String value : getMultiAttr(ProvisioningImp.A_zimbraZimletAvailableZimlets))
    {
      if (value.startsWith("!"))
      {
        zimlets.put(value.substring(1), ConfigZimletStatus.Mandatory);
      }
      else if (value.startsWith("-"))
      {
        zimlets.put(value.substring(1), ConfigZimletStatus.Disabled);
      }
      else
      {
        zimlets.put(value.startsWith("+") ? value.substring(1) : value, ConfigZimletStatus.Enabled);
      }
    }
    return zimlets;
  }

  public Collection<String> getUserPrefZimlets()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefZimlets);
  }

  public Collection<String> getUserPrefHiddenZimlets()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefDisabledZimlets);
  }

  public String getSignatureId()
  {
    return getAttr(ProvisioningImp.A_zimbraSignatureId, false);
  }

  public void setSignatureId(String signatureId)
  {
    setAttr(ProvisioningImp.A_zimbraSignatureId, signatureId);
  }

  public void unsetSignatureId()
  {
    setAttr(ProvisioningImp.A_zimbraSignatureId, null);
  }

  public synchronized Identity createIdentity(String name, Map<String, Object> attrs)
  {
    if (getIdentityByName(name) != null)
    {
      throw new AlreadyExistsException("identity " + name + " already exists");
    }
    Identity identity = new Identity(this, withIdAndName(attrs, ProvisioningImp.A_zimbraPrefIdentityId,
      ProvisioningImp.A_zimbraPrefIdentityName, name));
    mIdentities.add(identity);
    return identity;
  }

  public synchronized Identity getIdentityByName(String name)
  {
    for (Identity identity : mIdentities)
    {
      if (identity.getName().equalsIgnoreCase(name))
      {
        return identity;
      }
    }
    return null;
  }

  public synchronized List<Identity> getAllIdentities()
  {
    return new ArrayList<Identity>(mIdentities);
  }

  public synchronized Signature createSignature(String name, Map<String, Object> attrs)
  {
    if (getSignatureByName(name) != null)
    {
      throw new AlreadyExistsException("signature " + name + " already exists");
    }
    Signature signature = new Signature(this, withIdAndName(attrs, ProvisioningImp.A_zimbraSignatureId,
      ProvisioningImp.A_zimbraSignatureName, name));
    mSignatures.add(signature);
    return signature;
  }

  public synchronized Signature getSignatureByName(String name)
  {
    for (Signature signature : mSignatures)
    {
      if (signature.getName().equalsIgnoreCase(name))
      {
        return signature;
      }
    }
    return null;
  }

  public synchronized List<Signature> getAllSignatures()
  {
    return new ArrayList<Signature>(mSignatures);
  }

  public synchronized void modifySignature(String id, Map<String, Object> attrs)
  {
    for (Signature signature : mSignatures)
    {
      if (signature.getId().equals(id))
      {
        signature.modify(attrs);
      }
    }
  }

  public synchronized DataSource createDataSource(DataSourceType type, String name, Map<String, Object> attrs,
                                                  boolean passwdAlreadyEncrypted)
  {
    if (getDataSourceByName(name) != null)
    {
      throw new AlreadyExistsException("data source " + name + " already exists");
    }
    Map<String, Object> all = withIdAndName(attrs, ProvisioningImp.A_zimbraDataSourceId,
      ProvisioningImp.A_zimbraDataSourceName, name);
    all.put(ProvisioningImp.A_zimbraDataSourceType, type.name());
    Object password = all.get(ProvisioningImp.A_zimbraDataSourcePassword);
    if (password != null && !passwdAlreadyEncrypted)
    {
      all.put(ProvisioningImp.A_zimbraDataSourcePassword,
        DataSource.encryptData((String) all.get(ProvisioningImp.A_zimbraDataSourceId), password.toString()));
    }
    DataSource dataSource = new DataSource(this, type, all);
    mDataSources.add(dataSource);
    return dataSource;
  }

  public synchronized DataSource getDataSourceByName(String name)
  {
    for (DataSource dataSource : mDataSources)
    {
      if (dataSource.getName().equalsIgnoreCase(name))
      {
        return dataSource;
      }
    }
    return null;
  }

  public synchronized List<DataSource> getAllDataSources()
  {
    return new ArrayList<DataSource>(mDataSources);
  }

  public synchronized void modifyDataSource(String id, Map<String, Object> attrs)
  {
    for (DataSource dataSource : mDataSources)
    {
      if (dataSource.getId().equals(id))
      {
        dataSource.modify(attrs);
      }
    }
  }

  private static Map<String, Object> withIdAndName(Map<String, Object> attrs, String idAttr, String nameAttr, String name)
  {
    Map<String, Object> all = new HashMap<String, Object>(attrs);
    all.put(idAttr, UUID.randomUUID().toString());
    all.put(nameAttr, name);
    return all;
  }
}
