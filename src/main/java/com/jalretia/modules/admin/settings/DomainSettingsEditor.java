/*
 * Applies or clears a domain's limits (maximum accounts, mailbox quota and per-COS account caps)
 * in two places: the cluster-side DomainConfig and the domain entry's own attributes. upsertDomain
 * and resetDomain each read the COS ids stored in DomainConfig before overwriting or deleting
 * them. They then compare the old and new COS sets to grant or revoke the domainAdminCosRights
 * right on each changed COS for every delegated admin of the domain. A COS that another domain of
 * the same admin still lists keeps its rights. Last, the domain entry is modified in two separate
 * calls.
 */
package com.jalretia.modules.admin.settings;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.admin.ZxZimbraACE;
import com.jalretia.modules.config.papi.ConfigProvider;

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
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;

public class DomainSettingsEditor
{
  private final Provisioning mProvisioning;
  private final DelegatedConfigAccessor mDelegatedConfigAccessor;
  private final DomainConfig mDomainConfig;
  private final AttributeList mAttributeList;

  @Inject
  public DomainSettingsEditor(
      Provisioning provisioning,
      ConfigProvider configProvider,
      DelegatedConfigAccessor delegatedConfigAccessor,
      AttributeList attributeList
  )
  {
    mProvisioning = provisioning;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
    // The domain config is taken from the provider once, at construction, and shared by every
    // later call.
    mDomainConfig = configProvider.getDomainConfig();
    mAttributeList = attributeList;
  }

  public void upsertDomain(Domain domain, long maxAccounts, long maxQuotaPerMailbox, Map<Cos, Long> cosLimits)
      throws ZxError
  {
    // Keyed by COS id with the limit as a long; its key set becomes the new COS set used to diff
    // rights below.
    Container       cosLimitContainer = new ContainerImpl();

    for( Map.Entry<Cos, Long> entry : cosLimits.entrySet() )
    {
      cosLimitContainer.putLong( entry.getKey().getId(), entry.getValue() );
    }

    // Must be read before setValuesOnClusterConfig overwrites it; otherwise old and new sets would
    // match and no right would ever be revoked.
    Set<String> oldCosSet = mDomainConfig.getDomainCOSMaxAccounts(domain).getAllCos();
    setValuesOnClusterConfig(maxAccounts, maxQuotaPerMailbox, domain, cosLimitContainer);
    selectiveAdditionAndRemovalOfDomainAdminCosRights(domain, cosLimitContainer.keySet(), oldCosSet);

    // Each COS limit is encoded as "id:limit", e.g. a COS with id abc and limit 50 becomes
    // "abc:50".
    Set<String> domainCOSMaxAccounts = new HashSet<>();
    for (Map.Entry<Cos, Long> entry : cosLimits.entrySet())
    {
      domainCOSMaxAccounts.add(entry.getKey().getId() + ":" + entry.getValue());
    }

    Map<String, Object> attributes = new HashMap<>(3);
    // A negative value means no limit and is sent as null, as resetDomain does to clear these
    // attributes; e.g. -1 gives null while 0 is stored as "0".
    attributes.put(ProvisioningImp.A_zimbraDomainMaxAccounts, maxAccounts >= 0 ? String.valueOf(maxAccounts) : null);
    attributes.put(ProvisioningImp.A_zimbraMailDomainQuota, maxQuotaPerMailbox >= 0 ? String.valueOf(maxQuotaPerMailbox) : null);
    domain.modify(attributes);

    // The COS caps go in a second modify as a multi-valued array; an empty cosLimits map writes an
    // empty array.
    attributes.clear();
    attributes.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, domainCOSMaxAccounts.toArray(new String[domainCOSMaxAccounts.size()]));
    domain.modify(attributes);
  }

  /**
   * Undoes upsertDomain: deletes the cluster-side values, revokes the COS rights they implied,
   * then empties the domain attributes.
   */
  public void resetDomain(@Nonnull Domain domain) throws ZxError
  {
    // Read before resetValuesOnClusterConfig deletes it, as in upsertDomain.
    Set<String> oldCosSet = mDomainConfig.getDomainCOSMaxAccounts(domain).getAllCos();
    resetValuesOnClusterConfig( domain );
    // An empty new set makes every COS listed for the domain before the reset count as removed, so
    // those rights are revoked.
    selectiveAdditionAndRemovalOfDomainAdminCosRights(domain, new HashSet<String>(), oldCosSet);

    // Same two modify calls as upsertDomain, with every limit removed.
    Map<String, Object> attributes = new HashMap<>(3);
    attributes.put(ProvisioningImp.A_zimbraDomainMaxAccounts, null);
    attributes.put(ProvisioningImp.A_zimbraMailDomainQuota, null);
    domain.modify(attributes);

    attributes.clear();
    attributes.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, new String[0]);
    domain.modify(attributes);
  }

  /**
   * Works on the difference between the sets, e.g. old {A,B} and new {B,C} grant on C and revoke
   * on A while B is untouched; when both differences are empty nothing is changed.
   */
  private void selectiveAdditionAndRemovalOfDomainAdminCosRights(Domain domain, Set<String> newCosSet, Set<String> oldCosSet) throws ZxError
  {
    List<String> delegAdminIdsListOfDomain = mDelegatedConfigAccessor.getDelegAdminListOfDomain(domain.getId());

    Set<String> onlyNewCosesId = new HashSet<>(newCosSet);
    onlyNewCosesId.removeAll(oldCosSet);
    Set<String> onlyOldCosesId = new HashSet<>(oldCosSet);
    onlyOldCosesId.removeAll(newCosSet);

    if ((!onlyNewCosesId.isEmpty()) || (!onlyOldCosesId.isEmpty()))
    {
      for (String delegAdminId : delegAdminIdsListOfDomain)
      {
        Account accountById = mProvisioning.getAccountById(delegAdminId);
        // Admin ids that no longer resolve to an account are skipped.
        if (accountById == null) continue;
        // Copied per admin because each admin's other domains trim the sets differently.
        Set<String> onlyNewCosesIdCopy = new HashSet<>(onlyNewCosesId);
        Set<String> onlyOldCosesIdCopy = new HashSet<>(onlyOldCosesId);

        // COSes already bound to another domain of this admin keep their rights untouched
        List<String> administratedDomainsOfAdmin = mDelegatedConfigAccessor.getAdministratedDomainsOfAdmin(delegAdminId);
        for (String administratedDomainId : administratedDomainsOfAdmin)
        {
          // Stops scanning once nothing is left to add or remove.
          if (onlyNewCosesIdCopy.isEmpty() && onlyOldCosesIdCopy.isEmpty()) break;
          // The edited domain is skipped: in upsertDomain its DomainConfig already holds the new
          // set, which would otherwise cancel every addition.
          if (administratedDomainId.equals(domain.getId())) continue;
          Domain selectedDomain = mProvisioning.assertDomainById(administratedDomainId);

          // COSes listed by the admin's other domain are dropped from both sets, e.g. if D2 lists
          // A, removing A from D1 keeps the admin's right on A.
          Set<String> cosToRemove = mDomainConfig.getDomainCOSMaxAccounts(selectedDomain).getAllCos();
          onlyNewCosesIdCopy.removeAll(cosToRemove);
          onlyOldCosesIdCopy.removeAll(cosToRemove);
        }

        for (String cosString : onlyNewCosesIdCopy)
        {
          Cos cosById = mProvisioning.getCosById(cosString);
          // true writes a positive grant and clears any denial form of the same ACE.
          addPermissionToEntry(cosById, accountById, RightConstants.RT_domainAdminCosRights, true);
        }

        for (String cosString : onlyOldCosesIdCopy)
        {
          Cos cosById = mProvisioning.getCosById(cosString);
          removePermissionFromEntry(cosById, accountById, RightConstants.RT_domainAdminCosRights);
        }

      }
    }
  }

  /**
   * The COS caps are wrapped in a DomainCOSMaxAccounts built from the id-keyed container.
   */
  private void setValuesOnClusterConfig(long maxAccounts, long maxQuotaPerMailbox, Domain domain, Container cosLimitContainer ) throws InvalidValueForAttributeError
  {
      mDomainConfig.setDomainMaxAccounts(domain, maxAccounts);
      mDomainConfig.setMailDomainQuota(domain, maxQuotaPerMailbox);
      mDomainConfig.setDomainCOSMaxAccounts(domain, new DomainCOSMaxAccounts(cosLimitContainer));
  }

  private void resetValuesOnClusterConfig(Domain domain ) throws InvalidValueForAttributeError
  {
    mDomainConfig.deleteAttribute( domain, mAttributeList.domainMaxAccounts );
    mDomainConfig.deleteAttribute( domain, mAttributeList.mailDomainQuota );
    mDomainConfig.deleteAttribute( domain, mAttributeList.domainCOSMaxAccounts );
  }

  /**
   * All three modifier forms ("", "-", "+") are removed, so the right is gone whichever form was
   * stored.
   */
  private void removePermissionFromEntry(Entry entry, Account account, String right) throws ZxError
  {

    String[] possibleAces = new String[] {
        new ZxZimbraACE(account.getId(), "usr", right, "").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "-").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "+").buildACEString()
    };
    for (String ace : possibleAces)
    {
      entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, ace);
    }
  }

  /**
   * Adds the ACE with the requested modifier and removes its opposite, so the entry never holds
   * both a grant and a denial; e.g. hasRight true adds the "" form and removes the "-" form.
   */
  private void addPermissionToEntry(Entry entry, Account account, String right, boolean hasRight) throws ZxError
  {
    String zimbraAce = new ZxZimbraACE(account.getId(), "usr", right, hasRight ? "" : "-").buildACEString();
    String negativeZimbraAce = new ZxZimbraACE(account.getId(), "usr", right, !hasRight ? "" : "-").buildACEString();

    entry.addMultiAttrValue(ProvisioningImp.A_zimbraACE, zimbraAce);
    entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, negativeZimbraAce);
  }
}
