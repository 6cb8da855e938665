/*
 * Grants and revokes the rights that make an account a delegated administrator of a domain, and
 * upgrades existing delegations from one admin version to the next. upsertDelegated and
 * removeDelegated both check for the com_jalretia_jalretia zimlet first. They then record
 * per-account-and-domain flags in the delegated config and write ACE entries on the domain, its
 * classes of service, the zimlet and the grantee's own account. Both finish by invalidating caches
 * locally and on every other server over link streams. Rights are written either through
 * Provisioning grant and revoke calls or by editing an entry's zimbraACE values directly.
 * upgradeAdmin finds existing delegates by scanning each domain's ACEs and applies stepwise
 * upgrades to them.
 */
package com.jalretia.modules.admin.settings;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.admin.ZxZimbraACE;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Entry;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class DelegationSettingsEditor
{
  private final Provisioning              mProvisioning;
  private final AccountConfig             mAccountConfig;
  private final DomainConfig              mDomainConfig;
  private final DelegatedConfig           mDelegatedConfig;
  private ConfigAccessor                  mConfigAccessor;
  private ZxLinkStreamProvider            mZxLinkStreamProvider;
  private final DelegatedConfigAccessor   mDelegatedConfigAccessor;
  private final AttributeList mAttributeList;

  /**
   * Right name granted in plain form on the domain by writeDomainToAdminDelegation and cleared in
   * every form by removeDelegated.
   */
  public static final String RT_GET_DOMAIN_QUOTA_USAGE = "getDomainQuotaUsage";

  /**
   * Values appended to the grantee's zimbraAdminConsoleUIComponents attribute when delegation is
   * written; removeDelegated clears that attribute only when the account has no other delegated
   * domain.
   */
  private static final List<String> sAdminConsoleUiComponents = new ArrayList<String>() {{
    add("DLListView");
    add("accountListView");
    add("aliasListView");
    add("resourceListView");
    add("saveSearch");
    add("domainListView");
  }};

  /**
   * Attribute-level rights that writeDomainToAdminDelegation and the version 3 to 4 upgrade add in
   * their negated '-' form on the domain; removeDelegated strips every form of each.
   */
  private static final List<String> sSingleRights = new ArrayList<String>() {{
    add("set.account.zimbraFeatureMAPIConnectorEnabled");
    add("set.account.zimbraFeatureMobileSyncEnabled");
    add("set.account.zimbraArchiveEnabled");
    add("set.account.zimbraFeatureConversationsEnabled");
    add("set.account.zimbraFeatureTaggingEnabled");
    add("set.account.zimbraAttachmentsIndexingEnabled");
    add("set.account.zimbraFeatureViewInHtmlEnabled");
    add("set.account.zimbraFeatureGroupCalendarEnabled");
    add("set.account.zimbraFreebusyExchangeURL");
    add("set.account.zimbraFeatureSharingEnabled");
    add("set.account.zimbraFeatureTasksEnabled");
    add("set.account.zimbraFeatureBriefcasesEnabled");
    add("set.account.zimbraFeatureSMIMEEnabled");
    add("set.account.zimbraFeatureVoiceEnabled");
    add("set.account.zimbraFeatureManageZimlets");
    add("set.account.zimbraFeatureCalendarEnabled");
    add("set.account.zimbraFeatureEwsEnabled");
    add("set.account.zimbraDumpsterEnabled");
    add("set.group.memberURL");
  }};

  /**
   * Group rights granted on a domain through Provisioning.grantRight: only when the running Zimbra
   * version is at least 8 on the write and remove paths, but unconditionally by the version 1 to 2
   * upgrade.
   */
  private static final List<String> sGroupRightsList = new ArrayList<String>() {{
          add(RightConstants.RT_addGroupAlias);
          add(RightConstants.RT_addGroupMember);
          add(RightConstants.RT_createGroup);
          add(RightConstants.RT_deleteGroup);
          add(RightConstants.RT_getGroup);
          add(RightConstants.RT_listGroup);
          add(RightConstants.RT_modifyGroup);
          add(RightConstants.RT_removeGroupAlias);
          add(RightConstants.RT_removeGroupMember);
          add(RightConstants.RT_renameGroup);
      }};

  /**
   * The three config objects are fetched from configProvider once here and reused by every later
   * call.
   */
  @Inject
  public DelegationSettingsEditor(
      Provisioning provisioning,
      ConfigAccessor configAccessor,
      ZxLinkStreamProvider zxLinkStreamProvider,
      ConfigProvider configProvider,
      DelegatedConfigAccessor delegatedConfigAccessor,
      AttributeList attributeList
  )
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
    mDomainConfig = configProvider.getDomainConfig();
    mDelegatedConfig = configProvider.getDelegatedConfig();
    mAccountConfig = configProvider.getAccountConfig();
    mAttributeList = attributeList;
  }

  /**
   * Creates or updates the delegation of domain to granteeAccount. A negative quota stores a null
   * quota value on the account and removes configureQuota from the domain; zero or more is written
   * as its decimal string and grants configureQuota.
   */
  public void upsertDelegated(
      @Nonnull Account granteeAccount,
      @Nonnull Domain domain,
      boolean allowDelegatedAuth,
      boolean canEdit,
      long domainAdminMaxMailQuota
  ) throws ZxError
  {
    ZELog.admin.info("Upsert Delegated values: " +
                     "\nzimbraDomainAdminMaxMailQuota: " + domainAdminMaxMailQuota +
                     "\nallowDelegatedAuth: " + allowDelegatedAuth +
                     "\nallowEditFeature: " + canEdit +
                     "\naccount name: " + granteeAccount.getName() + ", account id: " + granteeAccount.getId() +
                     "\ndomain name: " + domain.getName() + ", domain id: " + domain.getId());
    // Runs before any write, so a missing zimlet aborts with OperationBlockingError before
    // anything is changed.
    zimletCheck();
    mAccountConfig.setDomainAdminMaxMailQuota(granteeAccount, domainAdminMaxMailQuota);

    // Per-pair settings are keyed by the account id immediately followed by the domain id, the
    // same key that removeDelegated deletes.
    mDelegatedConfig.setCanEditFeature(granteeAccount.getId() + domain.getId(), canEdit);
    mDelegatedConfig.setCanViewMail(granteeAccount.getId() + domain.getId(), allowDelegatedAuth);

    writeDelegatedAdminPermissions(granteeAccount, domainAdminMaxMailQuota);
    writeDomainToAdminDelegation(granteeAccount, domain, allowDelegatedAuth, canEdit, domainAdminMaxMailQuota);
    writeCosToAdminDelegation(granteeAccount, domain);

    // Runs last so that local and peer caches are dropped only after every grant is stored.
    invalidateAllCache();
  }

  /**
   * Clears the local provisioning cache, then sends a ZxCore invalidateAllCache request to each
   * other server in the configured list and reads one reply packet from each.
   */
  private void invalidateAllCache() throws ZxError
  {
    mProvisioning.invalidateAllCache();
    JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "invalidateAllCache");
    request.put("zxlink", "true");

    // The current server is skipped because mProvisioning.invalidateAllCache() above has already
    // cleared it. A peer that cannot be reached is passed over silently, and a failed exchange is
    // only logged. Neither aborts the loop.
    for (String host : mConfigAccessor.getServerList()) {
      if (!mConfigAccessor.getCurrentServer().equals(host))
      {
        try {
          final ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(host);
          boolean closed = false;
          try {
            stream.writeHeader(request);
            stream.writeEndOfPacket();

            // When no reply packet arrives, the stream is closed instead of returned, and the flag
            // stops the finally block from pushing it back.
            if (!stream.readPacket()) {
              ZELog.admin.info("Unable read from " + host);
              stream.close();
              closed = true;
              continue;
            }

            // A reply without an ok field counts as not ok, because optBoolean defaults to false
            // here.
            if (stream.getJSON().optBoolean("ok", false)) {
              ZELog.admin.warn("flush ok from " + host);
            } else {
              ZELog.admin.warn("flush not ok from " + host);
            }
          } catch (Exception ex) {
            ZELog.admin.warn("Unable to communicate with server " + host);
          } finally {
            // The stream goes back to the provider unless it was closed.
            if (!closed) {
              mZxLinkStreamProvider.pushStream(stream, host);
            }
          }
        } catch (UnableToConnectToServerError ignored) {
        }
      }
    }
  }

  /**
   * Grants domainAdminCosRights in plain form on every COS listed in the domain's COS max-accounts
   * config; removeNotValidCosRights undoes this on removal.
   */
  private void writeCosToAdminDelegation(Account granteeAccount, Domain domain) throws ZxError {
    for (String cosId : mDomainConfig.getDomainCOSMaxAccounts(domain).getAllCos()) {
      Cos cos = mProvisioning.getCosById(cosId);
      addPermissionToEntry(cos, granteeAccount, RightConstants.RT_domainAdminCosRights, true);
    }
  }

  /**
   * UI components are added one at a time on the account object, then the quota and the
   * delegated-admin flag are written in one modifyAttrs call. The last two grants target the
   * grantee's own account with the grantee as holder, and removeDelegated revokes them only when
   * no other delegation remains.
   */
  private void writeDelegatedAdminPermissions(Account granteeAccount,  long domainAdminMaxMailQuota){

    // Example: a quota of 1024 becomes "1024" and a quota of -1 becomes null.
    String domainAdminMaxMailQuotaStringValue = domainAdminMaxMailQuota >= 0 ? String.valueOf(domainAdminMaxMailQuota) : null;
    Map<String, Object> accountAttr = new HashMap<String, Object>();
    accountAttr.put(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, domainAdminMaxMailQuotaStringValue );
    accountAttr.put(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "TRUE");

    for (String uiComponent : sAdminConsoleUiComponents) {
      granteeAccount.addMultiAttrValue(ProvisioningImp.A_zimbraAdminConsoleUIComponents, uiComponent);
    }

    mProvisioning.modifyAttrs(granteeAccount, accountAttr);

    // add granteeAccount rights getAccountInfo
    mProvisioning.grantRight(TargetType.account.getCode(), Targetby.id, granteeAccount.getId(), "usr", GrantedBy.name, granteeAccount.getName(), RightConstants.RT_getAccountInfo);
    // add granteeAccount rights get.account.zimbraIsDelegatedAdminAccount
    mProvisioning.grantRight(TargetType.account.getCode(), Targetby.id, granteeAccount.getId(), "usr", GrantedBy.name, granteeAccount.getName(), "get.account."+ ProvisioningImp.A_zimbraIsDelegatedAdminAccount);
  }

  /**
   * Writes the domain ACEs for one delegation. adminLoginAs and the features-tab right follow the
   * flags: true adds the plain ACE and drops the '-' form, and false does the reverse, so repeated
   * calls switch the right rather than pile up entries.
   */
  private void writeDomainToAdminDelegation(
      @Nonnull Account granteeAccount,
      @Nonnull Domain domain,
      boolean allowDelegatedAuth,
      boolean canEdit,
      long domainAdminMaxMailQuota
  ) throws ZxError {
    if (domainAdminMaxMailQuota >= 0) {
      addPermissionToEntry(domain, granteeAccount, RightConstants.RT_configureQuota, true);
    } else {
      //remove permission
      removePermissionFromEntry(domain, granteeAccount, RightConstants.RT_configureQuota);
    }

    addPermissionToEntry(domain, granteeAccount, RightConstants.RT_adminLoginAs, allowDelegatedAuth);
    addPermissionToEntry(domain, granteeAccount, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights, canEdit);
    addPermissionToEntry(domain, granteeAccount, RightConstants.RT_domainAdminRights, true);

    // Each single right is written in its '-' form, and any plain form already present is removed.
    for (String singleRight : sSingleRights) {
      addPermissionToEntry(domain, granteeAccount, singleRight, false);
    }

    addPermissionToEntry(domain, granteeAccount, RT_GET_DOMAIN_QUOTA_USAGE, true);
    // Runs after the loop above, so if this names a right that the loop negated, the plain grant
    // replaces the negated one.
    if (canEdit) {
      addPermissionToEntry(domain, granteeAccount, "set.account." + ProvisioningImp.A_zimbraFeatureMobileSyncEnabled, true);
    }

    // By this point the domain ACEs above are already written; a missing zimlet still throws
    // OperationBlockingError with the zimlet name as detail.
    try {
      Zimlet jalretiaZimlet = mProvisioning.assertZimlet("com_jalretia_jalretia");
      addPermissionToEntry(jalretiaZimlet, granteeAccount, RightConstants.RT_domainAdminZimletRights, true);
    } catch (ZimbraException ignore /*ZimbraException When Zimlet does not exist*/) {
      ZELog.admin.err(ignore.getMessage());
      OperationBlockingError opError = new OperationBlockingError(ErrorCodes.UNABLE_TO_FIND_ZIMLET);
      opError.setDetail("zimlet", Collections.singletonList("com_jalretia_jalretia"));
      throw opError;
    }

    // Saved-search rights go on the domain the grantee account belongs to, which may differ from
    // the delegated domain.
    Domain accountNativeDomain = mProvisioning.assertDomainById(granteeAccount.getDomainId());
    addPermissionToEntry(accountNativeDomain, granteeAccount, RightConstants.RT_setAdminSavedSearch, true);
    addPermissionToEntry(accountNativeDomain, granteeAccount, RightConstants.RT_viewAdminSavedSearch, true);

    if (ZimbraVersion.current.isAtLeast(8)) {
      addGroupRights(granteeAccount, domain);
    }
  }

  /**
   * Grants each group right on the domain, by id, to the account, by name, through Provisioning
   * instead of editing zimbraACE directly.
   */
  private void addGroupRights(@Nonnull Account account, @Nonnull Domain domain){
    for (String groupRight : sGroupRightsList) {
      mProvisioning.grantRight(TargetType.domain.getCode(), Targetby.id, domain.getId(), "usr", GrantedBy.name, account.getName(), groupRight);
      }
    }

  /**
   * Mirror of addGroupRights that revokes each right in sGroupRightsList on the domain.
   */
  private void removeGroupRights(@Nonnull Account account, @Nonnull Domain domain) {
      for (String groupRight : sGroupRightsList) {
        mProvisioning.revokeRight(TargetType.domain.getCode(), Targetby.id, domain.getId(), "usr", GrantedBy.name, account.getName(), groupRight, null);
      }
    }

  /**
   * Removes the delegation of domain from granteeAccount. Domain ACEs, COS rights no longer needed
   * and group rights are removed every time. Account-wide attributes, saved-search rights, the
   * zimlet right and the self-granted account rights are removed only when lastDomain is true.
   */
  public void removeDelegated(@Nonnull Account granteeAccount, @Nonnull Domain domain) throws ZxError
  {
    ZELog.admin.info("Remove Delegated values: ");
    ZELog.admin.info("account name: " + granteeAccount.getName() + ", account id: " + granteeAccount.getId());
    ZELog.admin.info("domain name: " + domain.getName() + ", domain id: " + domain.getId());

    zimletCheck();

    mDelegatedConfig.deleteAttribute(granteeAccount.getId() + domain.getId(), mAttributeList.canEditFeatures);
    mDelegatedConfig.deleteAttribute(granteeAccount.getId() + domain.getId(), mAttributeList.canViewMail);
    // Computed before any ACE on this domain is touched. It is true only when no other domain
    // carries a plain or '+' domainAdminRights ACE for the account and no delegated config entry
    // names another domain.
    boolean lastDomain = !accountHasOtherDomains(granteeAccount, domain) && !accountHasOthersDelegBeyondThis(granteeAccount, domain);

    removePermissionFromEntry(domain, granteeAccount, RightConstants.RT_configureQuota);
    removePermissionFromEntry(domain, granteeAccount, RightConstants.RT_adminLoginAs);
    removePermissionFromEntry(domain, granteeAccount, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
    removePermissionFromEntry(domain, granteeAccount, RightConstants.RT_domainAdminRights);
    removePermissionFromEntry(domain, granteeAccount, RT_GET_DOMAIN_QUOTA_USAGE);
    for (String singleRight : sSingleRights) {
      removePermissionFromEntry(domain, granteeAccount, singleRight);
    }
    // Reads the account's delegated config after the two deletions above have run.
    removeNotValidCosRights(granteeAccount, domain);


    if (ZimbraVersion.current.isAtLeast(8)) {
      removeGroupRights(granteeAccount, domain);
    }

    // Example: for an account delegated on domains A and B and now removed from A, B still holds
    // its domainAdminRights ACE. lastDomain is therefore false, and the account keeps its
    // delegated-admin flag and UI components.
    if (lastDomain) {
      //remove attrs
      mAccountConfig.deleteAttribute(granteeAccount, mAttributeList.domainAdminMaxMailQuota);
      // Clears the quota on the account itself as well as through the config deletion above.
      granteeAccount.modify(Collections.singletonMap(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, null));

      granteeAccount.modify(Collections.singletonMap("zimbraAdminConsoleUIComponents", null));

      //remove rights
      Domain accountNativeDomain = mProvisioning.assertDomainById(granteeAccount.getDomainId());
      removePermissionFromEntry(accountNativeDomain, granteeAccount, RightConstants.RT_setAdminSavedSearch);
      removePermissionFromEntry(accountNativeDomain, granteeAccount, RightConstants.RT_viewAdminSavedSearch);

      try {
        Zimlet jalretiaZimlet = mProvisioning.assertZimlet("com_jalretia_jalretia");
        removePermissionFromEntry(jalretiaZimlet, granteeAccount, RightConstants.RT_domainAdminZimletRights);
      } catch (ZimbraException ignore /*ZimbraException When Zimlet does not exist*/) {
        ZELog.admin.err(ignore.getMessage());
        OperationBlockingError opError = new OperationBlockingError(ErrorCodes.UNABLE_TO_FIND_ZIMLET);
        opError.setDetail("zimlet", Collections.singletonList("com_jalretia_jalretia"));
        throw opError;
      }
      // remove granteeAccount rights getAccountInfo
      mProvisioning.revokeRight(TargetType.account.getCode(), Targetby.id, granteeAccount.getId(), "usr", GrantedBy.name, granteeAccount.getName(), RightConstants.RT_getAccountInfo, null);

      // remove granteeAccount rights get.account.zimbraIsDelegatedAdminAccount
      mProvisioning.revokeRight(TargetType.account.getCode(), Targetby.id, granteeAccount.getId(), "usr", GrantedBy.name, granteeAccount.getName(), "get.account." + ProvisioningImp.A_zimbraIsDelegatedAdminAccount, null );

      //set grantee not anymore delegated admin
      granteeAccount.modify(Collections.singletonMap(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "FALSE"));
    }

    invalidateAllCache();
  }

  /**
   * Throws OperationBlockingError with UNABLE_TO_FIND_ZIMLET and the zimlet name as detail when
   * assertZimlet fails; otherwise it returns and changes nothing.
   */
  private void zimletCheck() throws OperationBlockingError {
    try {
      mProvisioning.assertZimlet("com_jalretia_jalretia");
    } catch (ZimbraException ignore) {
      ZELog.admin.err(ignore.getMessage() + "\nNO Modification performed");
      OperationBlockingError opError = new OperationBlockingError(ErrorCodes.UNABLE_TO_FIND_ZIMLET);
      opError.setDetail("zimlet", Collections.singletonList("com_jalretia_jalretia"));
      throw opError;
    }
  }

  /**
   * Returns true as soon as one delegated config entry of the account names a domain id other than
   * excludingDomain's, and false for an empty list.
   */
  private boolean accountHasOthersDelegBeyondThis(
      @Nonnull Account account,
      @Nonnull Domain excludingDomain
  ) {
    final Collection<String> delegConfigListByAccount = mDelegatedConfigAccessor.getDelegConfigListByAccount(account.getId());
    for (String config : delegConfigListByAccount) {
      if (!mDelegatedConfigAccessor.extractDomainId(config).equals(excludingDomain.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Revokes domainAdminCosRights on the removed domain's COSes that no remaining delegated domain
   * also lists. Example: if the removed domain lists COS {A, B} and another delegated domain lists
   * {B, C}, the preserve set is {B, C}, so only A loses the right.
   */
  private void removeNotValidCosRights(Account account, Domain excludeDomain) throws ZxError {
    final Collection<String>  remainingDelegatedConfigListByAccount = mDelegatedConfigAccessor.getDelegConfigListByAccount(account.getId());
    Set<String>               cosIdToRemove = mDomainConfig.getDomainCOSMaxAccounts(excludeDomain).getAllCos();
    Set<String>               cosIdToPreserve = new HashSet<>();

    for (String config : remainingDelegatedConfigListByAccount)
    {
      // The union of COS ids across every remaining delegated domain becomes the preserve set.
      Set<String> cosIdToPreserveOnThatDomain = mDomainConfig.getDomainCOSMaxAccounts(mProvisioning.assertDomainById(mDelegatedConfigAccessor.extractDomainId(config))).getAllCos();
      cosIdToPreserve.addAll(cosIdToPreserveOnThatDomain);
    }

    for (String preserve : cosIdToPreserve)
    {
      if (cosIdToRemove.contains(preserve)) {
        cosIdToRemove.remove(preserve);
      }
    }

    for (String remove : cosIdToRemove) {
      Cos cosById = mProvisioning.getCosById(remove);
      removePermissionFromEntry(cosById, account, RightConstants.RT_domainAdminCosRights);
    }
  }

  /**
   * Scans the zimbraACE values of every domain except excludedDomain for the account's
   * domainAdminRights ACE in plain or '+' form and returns on the first match; a '-' form does not
   * count.
   */
  private boolean accountHasOtherDomains(Account account, Domain excludedDomain) throws ZxError
  {
    String[] delegatedAces = {
        new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminRights).buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminRights, "+").buildACEString()
    };

  	for (Domain domain : mProvisioning.getAllDomains())
    {
    	if (domain.getId().equals(excludedDomain.getId())) {
        continue;
      }
    	for (String ace : delegatedAces)
      {
      	Set<String> multiAttrSet = domain.getMultiAttrSet("zimbraACE");
        if (multiAttrSet.contains(ace)) {
        	return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes the plain, '-' and '+' forms of the ACE, so the right is cleared from the entry
   * whichever form was written.
   */
  private void removePermissionFromEntry(
      Entry entry,
      Account account,
      String right
  ) throws ZxError
  {
    String[] possibleAces = {
        new ZxZimbraACE(account.getId(), "usr", right, "").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "-").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "+").buildACEString()
    };

    for (String ace : possibleAces) {
      entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, ace);
    }
  }

  /**
   * Writes one form of the ACE and removes the opposite one: hasRight true adds the plain form and
   * drops '-', and false adds '-' and drops the plain form. Any '+' form is left untouched.
   */
  private void addPermissionToEntry(
      Entry entry,
      Account account,
      String right,
      boolean hasRight
  ) throws ZxError {
    String zimbraAce = new ZxZimbraACE(account.getId(), "usr", right, hasRight ? "" : "-").buildACEString();
    String negativeZimbraAce = new ZxZimbraACE(account.getId(), "usr", right, !hasRight ? "" : "-").buildACEString();
    entry.addMultiAttrValue(ProvisioningImp.A_zimbraACE, zimbraAce);
    entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, negativeZimbraAce);
  }

  /**
   * Finds existing delegations by parsing every domain's zimbraACE values and keeping user grants
   * of domainAdminRights in plain or '+' form, matched case-insensitively on right name and
   * grantee type. Each grantee that still exists, is a delegated admin and is not a full admin is
   * upgraded once for each domain that carries such an ACE.
   */
  public void upgradeAdmin(int oldVersion, int finalVersion) throws ZxError {

      List<Domain> allDomains = mProvisioning.getAllDomains();

      for (final Domain domain : allDomains) {
        Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        Set<ZxZimbraACE> zxZimbraACESet = new HashSet<>();

        for (String attribute : attributeSet) {
          zxZimbraACESet.add(new ZxZimbraACE(attribute));
        }

        Set<ZxZimbraACE> acesOfDomainAdminRights = Sets.filter(zxZimbraACESet, new Predicate<ZxZimbraACE>() {
          @Override public boolean apply(ZxZimbraACE zxZimbraACE) {
            return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights)
                && zxZimbraACE.getGranteeType().equalsIgnoreCase("usr")
                && (zxZimbraACE.getRightModifier().equals("") || zxZimbraACE.getRightModifier().equals("+"));
          }
        });

        for (ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights) {
          Account granteeAccount = mProvisioning.getAccountById(aceOfDomainAdminRight.getGranteeId());

          if (granteeAccount != null) {
            if (granteeAccount.isIsDelegatedAdminAccount() && !granteeAccount.isIsAdminAccount()) {
              applyUpgradeAdmin(oldVersion, finalVersion, granteeAccount, domain);
            }
          }
        }
      }
    }

  /**
   * Single-step pairs each add one set of grants: 1 to 2 adds the group rights on the domain, 2 to
   * 3 adds the get right for zimbraIsDelegatedAdminAccount on the account, and 3 to 4 adds the
   * negated single rights on the domain.
   */
  public void applyUpgradeAdmin(int oldVersion, int finalVersion, Account granteeAccount, Domain domain) throws ZxError
  {
    if (oldVersion == 1 && finalVersion == 2) {
        addGroupRights(granteeAccount, domain);
    } else if (oldVersion == 2 && finalVersion == 3) {
      mProvisioning.grantRight(TargetType.account.getCode(), Targetby.id, granteeAccount.getId(), "usr", GrantedBy.name, granteeAccount.getName(), "get.account." + ProvisioningImp.A_zimbraIsDelegatedAdminAccount);
    } else if (oldVersion == 3 && finalVersion == 4) {
      for (String singleRight : sSingleRights) {
        addPermissionToEntry(domain, granteeAccount, singleRight, false);
      }
    } else if (finalVersion-oldVersion >= 2 && finalVersion <= 4 && oldVersion < finalVersion){
      // Steps run newest-first. For 1→4 this call applies 3→4, then the next call recurses into 1→3,
      // which applies 2→3 and then 1→2. Each step adds grants without removing any. Pairs outside
      // 1..4, or with old not below final, reach the RuntimeException.
      applyUpgradeAdmin(finalVersion-1, finalVersion, granteeAccount, domain);
      applyUpgradeAdmin(oldVersion, finalVersion-1, granteeAccount, domain);
    } else {
      throw new RuntimeException("Something went wrong during the update of the Admin version");
    }
  }
}
