/*
 * Static helpers that read and rewrite domain-admin delegation, kept as provisioning attributes:
 * ACE strings in each domain's zimbraACE multi-value attribute, plus flags, quotas and admin
 * console UI components on accounts and lists. Delegation is rebuilt by scanning each domain's ACE
 * set for domain-admin grants to delegated-admin accounts and collecting them, sorted, into a
 * ZxDelegationSettings. isUserDomainAdmin and the administered-domain lookups then consult it.
 * setDelegationSettings applies a change in a fixed order: strip ACEs for removed rows, clear
 * admins left with no domain, clear flagged accounts absent from the new settings, write new
 * rights, then add COS rights, default views and zimlet rights. Most helpers turn provisioning
 * failures into a false return, a log line or an appended error string instead of throwing.
 */
package com.jalretia.modules.admin;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Server;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Stateless; every member is static and each call reads provisioning afresh.
 */
public class ZxAdminUtils
{

  /**
   * Checks whether an account has domain admin privileges on any domain
   * @throws ZimbraException
   */
  public static boolean hasDomainAdminPrivileges(
      Provisioning prov,
      Account account,
      final ClusterServiceAccessor clusterServiceAccessor
  ) throws ZimbraException
  {
    Collection<Domain> domainCollection = prov.getAllDomains();
    // Delegation settings are built once, before the loop, so each domain check does not rescan
    // every domain's ACE set.
    ZxDelegationSettings delegationSettings = getDelegatedAdminInfo(prov, clusterServiceAccessor);
    for(Domain domain : domainCollection)
    {
      // A failure on one domain is logged at debug level and the loop moves on, so one bad domain
      // cannot hide a match on a later one.
      try
      {
        if(isUserDomainAdmin(account, domain, delegationSettings))
          return true;
      }
      catch(Exception e)
      {
        ZELog.admin.debug(ZEUtils.exceptionToString(e));
      }
    }
    return  false;
  }

  /**
   * Global admins match any domain without consulting the settings. A delegated admin needs a row
   * whose admin id and domain id both equal the arguments. Any other account gets false.
   * delegationRights is only read, and must be non-null, when the account is a delegated admin.
   */
  public static boolean isUserDomainAdmin(Account account, Domain domain, ZxDelegationSettings delegationRights)
  {
    if (account == null || domain == null)
      return false;
    if (account.isIsAdminAccount())
      return true;
    if (!account.isIsDelegatedAdminAccount())
      return false;
    for (ZxDomainAdminPrivilege row : delegationRights.settingList)
    {
      if (row.admin.getId().equals(account.getId()) && row.domain.getId().equals(domain.getId()))
        return true;
    }
    return false;
  }

  /**
   * Same rules as the Domain overload, but the domain is matched by name against each row's domain
   * name, not by id.
   */
  public static boolean isUserDomainAdmin(Account account, String domain, ZxDelegationSettings delegationRights)
  {
    if (account == null || domain == null)
      return false;
    if (account.isIsAdminAccount())
      return true;
    if (!account.isIsDelegatedAdminAccount())
      return false;
    final String accountId = account.getId();
    for (ZxDomainAdminPrivilege row : delegationRights.settingList)
    {
      if (accountId.equals(row.admin.getId()) && domain.equals(row.domain.getName()) )
        return true;
    }
    return false;
  }

  /**
   * Counts the accounts in a domain, or returns -1 on error.
   */
  public static long getNumAccountsOnDomain(
      Domain domain,
      Provisioning provisioning
  )
  {
    try
    {
      long sum = 0;
      // Adds the per-COS counts. For example, COS counts of 3 and 5 give 8. A domain with no
      // accounts yields 0.
      for (Provisioning.CountAccountByCos count: provisioning.countAccount(domain).getCountAccountByCos())
      {
        sum+= count.getCount();
      }
      return sum;
    }
    catch(ZimbraException e)
    {
      // -1 lets callers tell a failed count apart from an empty domain, which returns 0.
      return -1;
    }
  }

  /**
   * Returns the maximum accounts allowed in this domain.
   * @throws ZimbraException
   */
  public static long getMaxAccountsOnDomain(
      Domain domain
  ) throws ZimbraException
  {
    return domain.getDomainMaxAccounts();
  }

  /**
   * Remove aces from domain
   */
  public static boolean removeAcesFromDomain(
      Provisioning provisioning,
      Domain domain
  )
  {
    try
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      // Read-modify-write: the domain's current ACE strings are read into a set so they can be
      // filtered before the whole attribute is replaced.
      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);

      // The set is handed to ZxUserACEs and then used afterwards, so its contents as left by that
      // call are what get written back.
      ZxUserACEs.removeNONUserACEsFromCollection(newAttributes);
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      // modifyAttrs receives the full array, so the stored multi-value attribute becomes exactly
      // these entries.
      provisioning.modifyAttrs(domain, attrs);
      return true;
    }
    catch(ZimbraException e)
    {
      return false;
    }
  }

  /**
   * Remove the aces granted to the account from domain
   */
  public static boolean removeAcesFromDomain(
      Provisioning provisioning,
      Domain domain,
      final Account account
  )
  {
    try
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      final String accountId = account.getId();
      // Drops every ACE whose grantee id is this account, whatever the right. ACE strings that
      // fail to parse make the selector return false and so stay in the array.
      newAttrArray = ZEArrayUtils.removeFromArray(newAttrArray, new ZEArrayUtils.Selector<Object>() {
        @Override
        public boolean select(Object object)
        {
          try
          {
            ZxZimbraACE ace = new ZxZimbraACE(object.toString());
            return ace.getGranteeId().equals(accountId);
          }
          catch(com.jalretia.lib.Error.ZxError e)
          {
            return false;
          }
        }
      });
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      provisioning.modifyAttrs(domain, attrs);

      return true;
    }
    catch(ZimbraException e)
    {
      return false;
    }
  }


    /**
   * Removes all admin UI views for an account
   */
  public static boolean removeAllAdminUIViews(
      Provisioning provisioning,
      Account account
  )
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // A null value asks modifyAttrs to clear the attribute. The same map is reused below for the
    // account's lists.
    attrs.put(ProvisioningImp.A_zimbraAdminConsoleUIComponents, null);
    try
    {
      provisioning.modifyAttrs(account, attrs);
      // Membership is compared with dl.getId() below, so these entries are matched as list ids.
      Set<String> distributionListSet = account.getDistributionLists();
      // With no list memberships, clearing the account's own attribute is the whole job.
      if (distributionListSet.isEmpty())
        return true;
      // Only lists in the account's own domain are searched. If that domain cannot be found, the
      // account change stands and true is returned.
      Domain domain = com.jalretia.lib.ZEUtils.getDomainByNameOrId(provisioning, account.getDomainId());
      if (domain == null)
        return true;
      List<DistributionList> allDistributionLists = provisioning.getAllDistributionLists(domain);
      for (DistributionList dl : allDistributionLists)
      {
        if (distributionListSet.contains(dl.getId()))
        {
          // Each list the account belongs to also loses its UI components, since views can be
          // granted through a list.
          provisioning.modifyAttrs(dl, attrs);
        }
      }
    }
    catch(ZimbraException e)
    {
      return false;
    }
    return true;
  }

  /**
   * Adds all default admin UI views to the account
   */
  public static boolean addDefaultViewsToUser(
      Provisioning provisioning,
      Account account
  )
  {
    try
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      Set<String> newAttributes = account.getMultiAttrSet(ProvisioningImp.A_zimbraAdminConsoleUIComponents);
      // Added to the existing set, so components already present are kept and not duplicated.
      newAttributes.add("DLListView");
      newAttributes.add("accountListView");
      newAttributes.add("aliasListView");
      newAttributes.add("resourceListView");
      newAttributes.add("saveSearch");
      newAttributes.add("domainListView");
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraAdminConsoleUIComponents, newAttrArray);
      provisioning.modifyAttrs(account, attrs);
    }
    catch (ZimbraException e)
    {
      return false;
    }
    return true;
  }
  
  /**
   * Resets the settings for domains.
   * @return the list of errors
   */
  public static List<String> resetDomainSettings(
      Provisioning provisioning,
      Domain domain
  )
  {
    // attrs is shared by the three steps, so each later modifyAttrs call also resends the keys put
    // by earlier steps. The third call writes all three empty values.
    Map<String, Object> attrs = new HashMap<String, Object>();
    List<String> errors = new ArrayList<String> ();
    try
    {
      attrs.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, "");
      provisioning.modifyAttrs(domain, attrs);
    }
    catch(ZimbraException e)
    {
      // A failed step adds a message and the later steps still run, so the caller gets one entry
      // per failed step.
      String err = "Error in removing COS account limit settings for domain " + domain.getName();
      errors.add(err);
    }

    try
    {
      attrs.put(ProvisioningImp.A_zimbraDomainMaxAccounts, "");
      provisioning.modifyAttrs(domain, attrs);
    }
    catch(ZimbraException e)
    {
      String err = "Error in removing domain account limit setting for domain " + domain.getName();
      errors.add(err);
    }

    try
    {
      attrs.put(ProvisioningImp.A_zimbraMailDomainQuota, "");
      provisioning.modifyAttrs(domain, attrs);
    }
    catch(ZimbraException e)
    {
      String err = "Error in removing mail domain quota setting for domain " + domain.getName();
      errors.add(err);
    }

    return errors;
  }

  public static String getDomainNameFromAccountName(String accountName)
  {
    if (accountName == null)
      return null;
    int index = accountName.indexOf('@');
    if (index > -1)
    {
      try
      {
        return accountName.substring(index+1);
      }
      catch (IndexOutOfBoundsException e)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  public static ZxDomainSettings getDomainSettings(
      Provisioning provisioning
  ) throws ZimbraException
  {
    List<Domain> domainList = provisioning.getAllDomains();
    List<ZxDomainSettingRow> rowList = new ArrayList<ZxDomainSettingRow>();
    for (Domain domain : domainList)
    {
      // One row per domain holds its account limit, mail quota and per-COS account limits.
      Long accountLimit = getDomainAccountLimit(domain);
      Long domainAccountQuota = domain.getMailDomainQuota();
      Map<Cos, Long> accountLimitsPerCos = ZxAdminCosUtils.getDomainAccountLimitPerCos(provisioning, domain);
      rowList.add(new ZxDomainSettingRow(domain, accountLimit, domainAccountQuota, accountLimitsPerCos));
    }

    return new ZxDomainSettings(rowList);
  }

  /**
   * Gets the delegated admin settings
   * @throws ZimbraException
   */
  public static ZxDelegationSettings getDelegatedAdminInfo(
      Provisioning prov,
      Domain selectedDomain,
      Account selectedAccount,
      final ClusterServiceAccessor clusterServiceAccessor
  ) throws ZimbraException
  {
    List<ZxDomainAdminPrivilege> infoList = new ArrayList<ZxDomainAdminPrivilege>();
    List<Domain> domainList = prov.getAllDomains();
    Collection<String> delegateDomainsForAccountList = new HashSet<String>();
    // Only a delegated selected account narrows the domain set, using the ids recorded for it in
    // the cluster config. Otherwise the set stays empty.
    if (selectedAccount != null && selectedAccount.isIsDelegatedAdminAccount())
      delegateDomainsForAccountList = getAdministeredDomainIds(clusterServiceAccessor, selectedAccount);
    for (Domain domain : domainList)
    {
      // A selected domain restricts the scan to that single domain and overrides the account
      // filter.
      if (selectedDomain != null && !domain.getId().equals(selectedDomain.getId()))
        continue;
      // An empty filter set means no filtering. For example, an account whose config lists domains
      // D1 and D2 yields rows only from D1 and D2, while an account with no recorded ids yields
      // rows from every domain.
      if (selectedDomain == null && !delegateDomainsForAccountList.isEmpty() && !delegateDomainsForAccountList.contains(domain.getId()))
        continue;
      infoList.addAll(getDelegatedAdminInfoForDomain(prov, domain, selectedAccount).settingList);
    }
    // Rows from all domains are merged and sorted by ZxDomainAdminPrivilege's own ordering.
    Collections.sort(infoList);
    return new ZxDelegationSettings(infoList);
  }

  /**
   * Unfiltered form: every domain and every delegated admin. The other helpers here use it to
   * check membership.
   */
  public static ZxDelegationSettings getDelegatedAdminInfo(
      Provisioning prov,
      final ClusterServiceAccessor clusterServiceAccessor
  ) throws ZimbraException
  {
    return getDelegatedAdminInfo(prov, null, null, clusterServiceAccessor);
  }

  private static Long getDomainAccountLimit(Domain domain)
  {
    return (long) domain.getDomainMaxAccounts();
  }

  /**
   * Gets the delegation infos for the given domain
   * @throws ZimbraException
   */
  private static ZxDelegationSettings getDelegatedAdminInfoForDomain(
      Provisioning prov,
      Domain domain,
      Account account
  ) throws ZimbraException
  {
    // A set, together with the pair guard below, keeps at most one row per admin on this domain.
    Set<ZxDomainAdminPrivilege> infoList = new HashSet<ZxDomainAdminPrivilege>();
    Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
    // (grantee id, domain id) pairs already turned into rows. Several domainAdminRights ACEs for
    // the same grantee still produce a single row.
    Set<com.jalretia.lib.ZxPair<String, String>> added = new HashSet<com.jalretia.lib.ZxPair<String, String>>();
    for (String attribute : attributeSet)
    {
      try
      {
        ZxZimbraACE ace = new ZxZimbraACE(attribute);
        // ACEs whose grantee is not a resolvable account, for example a group or a removed
        // account, are skipped.
        Account grantee = prov.getAccountById(ace.getGranteeId());
        if (grantee == null)
          continue;
        com.jalretia.lib.ZxPair<String, String> pair = new com.jalretia.lib.ZxPair<String, String>(grantee.getId(), domain.getId());
        // A row needs the grantee to carry the delegated-admin flag and the right name to equal
        // domainAdminRights, compared without regard to case.
        if (!added.contains(pair) && grantee.isIsDelegatedAdminAccount() && ace.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights))
        {
          // The other privileges are derived from the same ACE set through hasRight, so a negated
          // entry makes the flag false.
          boolean canViewMail = hasRight(attributeSet, grantee, RightConstants.RT_adminLoginAs);
          boolean canEditFeaturesTab = hasRight(attributeSet, grantee, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
          Long adminQuota = grantee.getDomainAdminMaxMailQuota();
          infoList.add(new ZxDomainAdminPrivilege(grantee, domain, canViewMail, adminQuota, canEditFeaturesTab));
          added.add(pair);
        }
      } catch (ZxError zxError) {
        //ignore
      }
    }
    return new ZxDelegationSettings(infoList);
  }

  public static com.jalretia.lib.ZxPair<Boolean, String> setDelegatedAdminJalreTiaZimletRights(
      Provisioning provisioning,
      final ClusterServiceAccessor clusterServiceAccessor
  )
  {
    Zimlet jalretiaZimlet;
    try {
      // Looked up by name. A lookup failure returns false with a message instead of throwing.
      jalretiaZimlet = provisioning.getZimlet("com_jalretia_jalretia");
    } catch (ZimbraException e) {
      return new com.jalretia.lib.ZxPair<Boolean, String>(false, "Cannot find zimlet");
    }

    Map<String, Object> attrs = new HashMap<String, Object>();
    // Two ACE strings per delegated admin, list and get rights on the zimlet. The set collapses
    // repeats.
    Set<Object> attrList = new HashSet<Object>();


    // The visitor fills the captured set. An account whose ACE cannot be built is skipped
    // silently.
    provisioning.visitAllDelegatedAdminAccounts(given -> {
      Account entry = (Account) given;
      try {
        attrList.add(new ZxZimbraACE(
            entry.getId(),
            GranteeType.GT_USER.getCode(),
            RightConstants.RT_listZimlet
        ).buildACEString());

        attrList.add(new ZxZimbraACE(
            entry.getId(),
            GranteeType.GT_USER.getCode(),
            RightConstants.RT_getZimlet
        ).buildACEString());
      } catch (Exception ignored) {
      }
    });

    // The attribute is replaced by exactly this set, so the zimlet's ACEs always mirror the
    // delegated admins visited here.
    attrs.put(ProvisioningImp.A_zimbraACE, attrList);

    try {
      provisioning.modifyAttrs(jalretiaZimlet, attrs);
    } catch (ZimbraException e) {
      return new com.jalretia.lib.ZxPair<Boolean, String>(false, "Cannot fix rights for the administrative zimlet (LDAP error)");
    } catch (Exception e) {
      return new com.jalretia.lib.ZxPair<Boolean, String>(false, "Cannot fix rights for the administrative zimlet. Maybe it is not installed?");
    }
    return new com.jalretia.lib.ZxPair<Boolean, String>(true, "");
  }

  /**
   * Sets the delegation settings
   * @throws ZxError 
   * @throws ZimbraException
   */
  public static void setDelegationSettings(
      Provisioning provisioning,
      List<String> errors,
      ZxDelegationSettings toBeRemovedSettings,
      ZxDelegationSettings newDelegationSettings,
      final ClusterServiceAccessor clusterServiceAccessor
  ) throws ZxError, ZimbraException
  {
    String did;
    String aid;

    // Keys join domain id and admin id, for example "D1/A7", so ACE cleanup runs once per admin
    // per domain.
    Set<String> domainIds = new HashSet<String>();
    // The removal runs once per domain id and admin id pair.
    for (ZxDomainAdminPrivilege row : toBeRemovedSettings.settingList)
    {
      did = row.domain.getId() + "/" + row.admin.getId();
      if (!domainIds.contains(did))
      {
        domainIds.add(did);
        // Removes every ACE granted to the admin on that domain, then targets the saved-search
        // entries by exact string.
        removeAcesFromDomain(provisioning, row.domain, row.admin);
        removeSavedSearchesRights(provisioning, row.domain, row.admin);
      }
    }

    // Runs only after all ACE removals, so hasDomainAdminPrivileges sees the reduced state. Only
    // admins left with no domain at all lose views, flag and quota. Global admins always pass that
    // check.
    Set<String> accountIds = new HashSet<String>();
    for (ZxDomainAdminPrivilege row : toBeRemovedSettings.settingList)
    {
      aid = row.admin.getId();
      if (!accountIds.contains(aid))
      {
        accountIds.add(aid);
        if (!hasDomainAdminPrivileges(provisioning, row.admin, clusterServiceAccessor))
        {
          removeAllAdminUIViews(provisioning, row.admin);
          removeDelegationFlag(provisioning, errors, row.admin);
          removeAdminQuotaSetting(provisioning, errors, row.admin);
        }
      }
    }

    // Clears every flagged account not named in the new settings before the new rights are
    // written.
    removeNonJalretiaAdminSettings(provisioning, errors, newDelegationSettings);
    addDelegationSettings(provisioning, errors, newDelegationSettings);



    // COS rights are added once per distinct domain in the new settings.
    domainIds = new HashSet<String>();
    for (ZxDomainAdminPrivilege row : newDelegationSettings.settingList)
    {
      did = row.domain.getId();
      if (!domainIds.contains(did))
      {
        domainIds.add(did);
        ZxAdminCosUtils.addCosRightsOnDomain(provisioning, row.domain, clusterServiceAccessor);
      }
    }

    // Default views are added once per distinct admin. A failure is reported by account name.
    accountIds = new HashSet<String>();
    for (ZxDomainAdminPrivilege row : newDelegationSettings.settingList)
    {
      aid = row.admin.getId();
      if (!accountIds.contains(aid))
      {
        accountIds.add(aid);
        if (!addDefaultViewsToUser(provisioning, row.admin))
          errors.add("Error in setting admin views for " + row.admin.getName());
      }
    }

    // Runs last, so the zimlet ACEs are rebuilt from the delegated-admin accounts as they stand
    // after the flag changes above.
    com.jalretia.lib.ZxPair<Boolean, String> result = setDelegatedAdminJalreTiaZimletRights(provisioning, clusterServiceAccessor);
    if (!result.first())
    {
      errors.add("Error in setting administrative zimlet rights for delegated admins.");
    }
  }


  /**
   * Removes four exact ACE strings, the set and view saved-search rights each in plain and "-"
   * negated form. Any failure is logged and not rethrown.
   */
  private static void removeSavedSearchesRights(Provisioning provisioning, Domain domain, Account admin)
  {
    try
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RightConstants.RT_setAdminSavedSearch).buildACEString());
      newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RightConstants.RT_setAdminSavedSearch, "-").buildACEString());
      newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RightConstants.RT_viewAdminSavedSearch).buildACEString());
      newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RightConstants.RT_viewAdminSavedSearch, "-").buildACEString());
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      provisioning.modifyAttrs(domain, attrs);
    }
    catch(Exception e)
    {
      ZELog.admin.err("Error in removing saved searches rights to account " + admin.getName());
    }
  }

  /**
   * Returns ids from a full ACE scan. A non-delegated account gets an empty set. If the account
   * also carries the global admin flag, isUserDomainAdmin matches every domain.
   */
  public static Set<String> getAdministeredDomainIds(Provisioning provisioning, Account delegated, final ClusterServiceAccessor clusterServiceAccessor)
  {
    Set<String> domainIds = new HashSet<String>();
    if (!delegated.isIsDelegatedAdminAccount())
    {
      return domainIds;
    }
    else
    {
      List<Domain> domainList = provisioning.getAllDomains();
      ZxDelegationSettings delegationSettings = getDelegatedAdminInfo(provisioning, clusterServiceAccessor);
      for (Domain domain : domainList)
      {
        if (isUserDomainAdmin(delegated, domain, delegationSettings))
          domainIds.add(domain.getId());
      }
      return domainIds;
    }
  }

  /**
   * Same scan as the id version, but returns Domain objects ordered by id.
   */
  public static List<Domain> getAdministeredDomains(Provisioning provisioning, Account delegated, final ClusterServiceAccessor clusterServiceAccessor) throws ZimbraException
  {
    List<Domain> administeredDomains = new ArrayList<Domain>();
    if (!delegated.isIsDelegatedAdminAccount())
    {
      // Collections.emptyList is immutable, so callers must not add to this result.
      return Collections.<Domain>emptyList();
    }
    else
    {
      List<Domain> allDomains = provisioning.getAllDomains();
      ZxDelegationSettings delegationSettings = getDelegatedAdminInfo(provisioning, clusterServiceAccessor);
      for (Domain domain : allDomains)
      {
        if (isUserDomainAdmin(delegated, domain, delegationSettings))
          administeredDomains.add(domain);
      }

      // Ordered by id string, which keeps the result stable across calls.
      Collections.sort(administeredDomains, new Comparator<Domain>() {
        @Override
        public int compare(Domain o1, Domain o2) {
          return o1.getId().compareTo(o2.getId());
        }
      });

      return administeredDomains;
    }
  }

  public static Collection<String> getAdministeredDomainIds(
      final ClusterServiceAccessor configAccessor,
      Account delegated
  ) {
    // Prefix matched against each config key in the "jalretia" namespace.
    String delegatedIdStartingString = "delegated/" + delegated.getId();
    Collection<String> domains = new HashSet<>();

    // Reads keys under "jalretia" that begin with "delegated/" plus the account id. The id kept is
    // the text before the first '/' once every occurrence of that prefix is removed. Entries that
    // throw are skipped.
    configAccessor.query("jalretia", event ->
        event.getString("key").startsWith(delegatedIdStartingString)
    ).forEachRemaining(stringContainerPair -> {
      try {
        domains.add(
            stringContainerPair.getKey().replace(delegatedIdStartingString, "").split("/")[0]
        );
      } catch (Exception ignored) {
      }
    });

    // Empty when no key matches. getDelegatedAdminInfo treats that as no domain filter.
    return domains;
  }


  /**
   * True when the grant exists in either the "+" form or the form without a modifier, and no "-"
   * form is present. For example, a set holding both the plain and the "-" entries gives false. A
   * null set gives false.
   */
  public static boolean hasRight(Set<String> attributeSet, Account grantee, String right) throws ZxError
  {
    if (attributeSet == null)
      return false;
    ZxZimbraACE positiveRight = new ZxZimbraACE(grantee.getId(), "usr", right, "+");
    ZxZimbraACE positiveRight2 = new ZxZimbraACE(grantee.getId(), "usr", right);
    ZxZimbraACE negativeRight = new ZxZimbraACE(grantee.getId(), "usr", right, "-");
    return (attributeSet.contains(positiveRight.buildACEString()) || attributeSet.contains(positiveRight2.buildACEString())) && !attributeSet.contains(negativeRight.buildACEString());
  }

  private static void removeNonJalretiaAdminSettings(Provisioning provisioning, List<String> errors, ZxDelegationSettings delegationSettings)
  {

    List<Account> entryList = new ArrayList<Account> ();
    try
    {
      // If listing fails, entryList stays empty and no account is cleared.
      entryList = provisioning.getAllDelegatedAdminAccounts();
    }
    catch(Exception e)
    {
      ZELog.admin.warn("Exception in delegation settings cleanup: " + ZEUtils.exceptionToString(e));
    }
    try
    {
      Set<String> jalretiaDelegatedIds = new HashSet<String>();
      // Ids of admins named in the new settings. Only flagged accounts outside this set are
      // cleared below.
      for (ZxDomainAdminPrivilege row : delegationSettings.settingList)
      {
        jalretiaDelegatedIds.add(row.admin.getId());
      }

      for(Account entry: entryList)
      {
        if (!jalretiaDelegatedIds.contains(entry.getId()))
        {
          // Views, flag and quota are cleared together. The views result is ignored, while the
          // other two report into errors.
          removeAllAdminUIViews(provisioning, entry);
          removeDelegationFlag(provisioning, errors, entry);
          removeAdminQuotaSetting(provisioning, errors, entry);
        }
      }
    }
    catch(Exception e)
    {
      ZELog.admin.warn("Exception in delegation settings cleanup: " + ZEUtils.exceptionToString(e));
    }
  }



  /**
   * The first pass strips saved-search ACEs on each admin's home domain, found from the account's
   * domain name, before any row is written. A later row's cleanup therefore cannot remove rights
   * an earlier row just added.
   */
  private static void addDelegationSettings(Provisioning provisioning, List<String> errors, ZxDelegationSettings delegationSettings) throws ZxError
  {
    for(ZxDomainAdminPrivilege row: delegationSettings.settingList)
    {
      removeSavedSearchesRights(provisioning, provisioning.getDomainByName(row.admin.getDomainName()), row.admin);
    }
    for(ZxDomainAdminPrivilege row: delegationSettings.settingList)
    {
      addDelegationSettings(provisioning, errors, row);
    }

  }

  /**
   * Each block rereads the domain ACE set and writes it back whole. A failed write adds a message
   * and the next block still runs. A ZxError from building an ACE string propagates.
   */
  private static void addDelegationSettings(
      Provisioning provisioning,
      List<String> errors,
      ZxDomainAdminPrivilege zxDomainAdminPrivilege
  ) throws ZxError
  {
    Account account = zxDomainAdminPrivilege.admin;
    Long quota = zxDomainAdminPrivilege.adminQuota;
    Boolean viewMail = zxDomainAdminPrivilege.viewMail;
    Boolean editFeatures = zxDomainAdminPrivilege.canEditFeatureTab;
    Domain domain = zxDomainAdminPrivilege.domain;
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      // A quota of 0 or more is stored as text, for example 0 becomes "0". A negative quota such
      // as -1 clears the attribute.
      if (quota >= 0)
        attrs.put(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, quota.toString());
      else
        attrs.put(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, null);
      // The delegated-admin flag is written in the same modifyAttrs call as the quota.
      attrs.put(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "TRUE");
      try
      {
        provisioning.modifyAttrs(account, attrs);
      }
      catch(ZimbraException e)
      {
        errors.add("Error in setting admin quota for " + account.getName());
      }
    }

    {
      Map<String, Object> attrs = new HashMap<String, Object>();

      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      // The configureQuota right follows the quota: granted when a quota is set, removed when it
      // is cleared.
      if (quota >= 0)
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", "configureQuota").buildACEString());
      else
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", "configureQuota").buildACEString());
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      try
      {
        provisioning.modifyAttrs(domain, attrs);
      }
      catch(ZimbraException e)
      {
        errors.add("Error in setting configure quota right for " + account.getName() + " on domain " + domain.getName());
      }
    }

    {
      Map<String, Object> attrs = new HashMap<String, Object>();

      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      // Exactly one of the plain and negated adminLoginAs entries remains afterwards, so hasRight
      // later reads back viewMail unchanged.
      if (viewMail)
      {
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_adminLoginAs).buildACEString());
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_adminLoginAs, "-").buildACEString());
      }
      else
      {
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_adminLoginAs).buildACEString());
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_adminLoginAs, "-").buildACEString());
      }
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      try
      {
        provisioning.modifyAttrs(domain, attrs);
      }
      catch(ZimbraException e)
      {
        errors.add("Error in setting view mail right for " + account.getName());
      }
    }

    {
      Map<String, Object> attrs = new HashMap<String, Object>();


      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      // Same toggle for the features-tab right, so canEditFeaturesTab round-trips through
      // hasRight.
      if (editFeatures)
      {
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights).buildACEString());
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights, "-").buildACEString());
      }
      else
      {
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights).buildACEString());
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights, "-").buildACEString());
      }
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      try
      {
        provisioning.modifyAttrs(domain, attrs);
      }
      catch(ZimbraException e)
      {
        errors.add("Error in setting edit features right for " + account.getName());
      }

    }
    {
      Map<String, Object> attrs = new HashMap<String, Object>();


      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      // The domainAdminRights grant is what getDelegatedAdminInfoForDomain looks for when it
      // rebuilds this row.
      newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminRights).buildACEString());
      Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
      attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
      try
      {
        provisioning.modifyAttrs(domain, attrs);
      }
      catch(ZimbraException e)
      {
        errors.add("Error in setting delegation rights for " + account.getName());
      }

    }
    {
      try
      {
        Map<String, Object> attrs = new HashMap<String, Object>();
        Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        // Mirrors removeSavedSearchesRights: positive set and view grants are added and their
        // negated forms removed.
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_setAdminSavedSearch).buildACEString());
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_setAdminSavedSearch, "-").buildACEString());
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_viewAdminSavedSearch).buildACEString());
        newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_viewAdminSavedSearch, "-").buildACEString());
        Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
        attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
        provisioning.modifyAttrs(domain, attrs);
      }
      catch(ZimbraException e)
      {
        errors.add("Error in setting edit features and saved searches rights for " + account.getName());
      }
    }
  }

  public static void removeAdminQuotaSetting(Provisioning provisioning, List<String> errors, Account account)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // A null value clears the quota.
    attrs.put(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota,  null);
    try
    {
      provisioning.modifyAttrs(account, attrs);
    }
    catch(ZimbraException e)
    {
      // errors may be null, in which case the failure is dropped.
      if (errors != null)
        errors.add("Error in setting admin quota for " + account.getName());
    }
  }

  public static void removeDelegationFlag(Provisioning provisioning, List<String> errors, Account account)
  {
    try
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      attrs.put(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, null);
      provisioning.modifyAttrs(account, attrs);
    }
    catch(ZimbraException e)
    {
      if (errors != null)
        errors.add("Error in removing admin views for " + account.getName());
    }
  }

  public static void readFromDomain(DomainConfig domainConfig, Domain domain) throws InvalidValueForAttributeError
  {
    Collection<String> domainCOSMaxAccounts = domain.getDomainCOSMaxAccounts();
    Map<String, Object> map = new HashMap<String, Object>();
    for(String domainCOSMaxAccount : domainCOSMaxAccounts)
    {
      // Each entry splits on ':'. The key is the text before the first colon, and the value is the
      // text between the first and second colons, kept as a string.
      String[] split = domainCOSMaxAccount.split(":");
      String key = split[0];
      Object value = split[1];
      map.put(key, value);
    }
    Container container = ZEUtils.buildContainer(map);
    domainConfig.setDomainCOSMaxAccounts(domain,
        new DomainCOSMaxAccounts(container));
    // The mail domain quota is copied only on version 8 or later. The other two settings are
    // always copied.
    if(ZimbraVersion.current.isAtLeast(8))
      domainConfig.setMailDomainQuota(domain,
          domain.getMailDomainQuota());
    domainConfig.setDomainMaxAccounts(domain, (long) domain.getDomainMaxAccounts());
  }

  public static void disableNetworkZimlet(Provisioning provisioning)
  {
    // Applies only on version 8.8 or later.
    if(ZimbraVersion.current.isAtLeast(8, 8))
    {
      Server server = provisioning.getLocalServer();

      // The attribute is set to "FALSE" only when the local server already holds a non-empty
      // value. An unset attribute reads as the default "" and is left alone.
      if (!server.getAttr(ProvisioningImp.A_zimbraNetworkAdminEnabled,"").isEmpty())
      {
        Map<String, Object> attr = new HashMap<String, Object>();
        attr.put(
            ProvisioningImp.A_zimbraNetworkAdminEnabled,
            "FALSE"
        );

        provisioning.modifyAttrs(server, attr);
      }
    }
  }
}
