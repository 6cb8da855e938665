/*
 * Stand-in for the host mail server's ZAL layer: Provisioning, the directory of accounts, domains,
 * classes of service, servers, groups and zimlets (implemented by ProvisioningImp).
 */
package org.openzal.zal;

import org.openzal.zal.lib.Filter;
import org.openzal.zal.provisioning.TargetType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface Provisioning
{
  Server getLocalServer();
  List<Server> getAllServers();
  List<Server> getAllServers(String service);
  Server getServerById(String id);
  Server getServerByName(String name);
  Server getServer(Account account);
  boolean onLocalServer(Account account);
  Account getAccountById(String id);
  Account getAccountByName(String name);
  Account assertAccountById(String id);
  Account assertAccountByName(String name);
  CalendarResource getCalendarResourceById(String id);
  CalendarResource getCalendarResourceByName(String name);
  Account getForeignAccount(String foreignPrincipal);
  Account getZimbraUser();
  OperationContext createZContext();
  Account createAccount(String name, String password, Map<String, Object> attrs);
  CalendarResource createCalendarResource(String name, String password, Map<String, Object> attrs);
  Account createFakeAccount(Map<String, Object> attrs);
  void deleteAccountById(String id);
  List<Account> getAllAdminAccounts();
  List<Account> getAllDelegatedAdminAccounts();
  List<CalendarResource> getAllCalendarResources(Domain domain);
  void modifyIdentity(Account account, String name, Map<String, Object> attrs);
  void authAccountSkippingCustom(Account account, String password, Map<String, Object> context, String protocol);
  boolean doExternalLdapAuth(Domain domain, String name, String password, Map<String, Object> context);
  long getLastLogonTimestampFrequency();
  Locale getLocale(Entry entry);
  GalSearchResult galSearch(Account requester, String query, int offset, int limit);
  GalSearchResult galSearch(Account requester, Domain domain, String query, int offset, int limit);
  Domain createDomain(String name, Map<String, Object> attrs);
  List<Domain> getAllDomains();
  Domain getDomainById(String id);
  Domain getDomainByName(String name);
  Domain assertDomainById(String id);
  Domain assertDomainByName(String name);
  Domain getDomain(Account account);
  void visitDomainsWithAttributes(SimpleVisitor<Domain> visitor, Map<String, String> attrs);
  Domain getDomainByVirtualHostname(String hostname);
  CountAccountResult countAccount(Domain domain);
  long getAccountsOnCos(Domain domain, Cos cos);
  long getMaxAccountsOnCos(Domain domain, Cos cos);
  Cos createCos(String name, Map<String, Object> attrs);
  List<Cos> getAllCos();
  Cos getCosById(String id);
  Cos getCosByName(String name);
  DistributionList createDistributionList(String name, Map<String, Object> attrs);
  Group createDynamicGroup(String name, Map<String, Object> attrs);
  Group getGroupById(String id);
  Group getGroupByName(String name);
  Group assertGroupById(String id);
  Group assertGroupByName(String name);
  DistributionList getDistributionListById(String id);
  DistributionList getDistributionListByName(String name);
  List<Group> getAllGroups(Domain domain);
  List<DistributionList> getAllDistributionLists(Domain domain);
  Collection<String> getGroupMembers(String name);
  Zimlet getZimlet(String name);
  Zimlet assertZimlet(String name);
  List<Zimlet> listAllZimlets();
  List<XMPPComponent> getAllXMPPComponents();
  List<UCService> getAllUCServices();
  Config getConfig();
  GlobalGrant getGlobalGrant();
  void modifyAttrs(Entry entry, Map<String, Object> attrs);
  void flushCache(CacheEntryType type, Collection<String> entries);
  void invalidateAllCache();
  void purgeMemcachedAccounts(List<String> accounts);
  void visitAllAccounts(SimpleVisitor<Account> visitor);
  void visitAllLocalAccounts(SimpleVisitor<Account> visitor);
  void visitAllLocalAccountsNoDefaults(SimpleVisitor<Account> visitor);
  void visitAllLocalAccountsSlow(SimpleVisitor<Account> visitor, Filter<Account> filter);
  void visitAccountByIdNoDefaults(SimpleVisitor<Account> visitor, ZimbraId accountId);
  void visitAllDelegatedAdminAccounts(SimpleVisitor<Account> visitor);
  void visitDomain(SimpleVisitor<Account> visitor, Domain domain);
  void visitAllDomains(SimpleVisitor<Domain> visitor);
  void grantRight(String targetType, Targetby targetBy, String target, String granteeType, GrantedBy grantedBy, String grantee, String right);
  void revokeRight(String targetType, Targetby targetBy, String target, String granteeType, GrantedBy grantedBy, String grantee, String right, ACE.RightModifier modifier);
  void removeGranteeId(String target, String granteeId, String granteeType, String right);
  Grants getGrants(TargetType targetType, Targetby targetBy, String target, boolean granteeIncludeGroupsGranteeBelongs);
  Grants getGrants(String targetType, Targetby targetBy, String target, String granteeType, GrantedBy grantedBy, String grantee, boolean granteeIncludeGroupsGranteeBelongs);

  class CountAccountByCos
  {
    private final String mCosId;
    private final long mCount;

    /**
     * The cosName argument is accepted but not stored, so this stub has no getCosName, unlike the
     * host server's per-class-of-service account count, which also carries the class of service
     * name.
     */
    CountAccountByCos(String cosId, String cosName, long count)
    {
      mCosId = cosId;
      mCount = count;
    }

    public String getCosId()
    {
      return mCosId;
    }

    public long getCount()
    {
      return mCount;
    }
  }

  class CountAccountResult
  {
    private final List<CountAccountByCos> mCountAccountByCos;

    CountAccountResult(List<CountAccountByCos> countAccountByCos)
    {
      mCountAccountByCos = countAccountByCos;
    }

    public List<CountAccountByCos> getCountAccountByCos()
    {
      return mCountAccountByCos;
    }
  }

  class GalSearchResult
  {
    private final List<GalContact> mContacts;

    public GalSearchResult()
    {
      this(new ArrayList<GalContact>());
    }

    GalSearchResult(List<GalContact> contacts)
    {
      mContacts = contacts;
    }

    public List<GalContact> getContactList()
    {
      return mContacts;
    }

    public static class GalContact
    {
      private final Map<String, String> mFields;

      GalContact(Map<String, String> fields)
      {
        mFields = fields;
      }

      public String getSingleAttr(String name)
      {
        return mFields.get(name);
      }
    }
  }
}
