/*
 * Manages ACE grants on classes of service that back per-Cos account limits on domains. A domain's
 * "cosId:limit" entries are read into a Cos-to-limit map. addCosRightsOnDomain grants each of the
 * domain's delegated admins the domain-admin Cos right on every Cos that has a limit there.
 * removeUnneededCosRightsFromDomain revokes that right from grantees who no longer resolve to an
 * account or who administer no domain limiting that Cos. A visitor strips a deleted Cos's limit
 * entries from all domains.
 */
package com.jalretia.modules.admin;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxAdminCosUtils
{
  /**
   * Parses entries of the form "cosId:limit", so "abc:50" maps the Cos with id abc to 50. An entry
   * is skipped when it does not split into exactly two parts on ':', when its Cos is unknown, when
   * the lookup fails or when its limit is not a number. A domain with no valid entries yields an
   * empty map.
   */
  public static Map<Cos, Long> getDomainAccountLimitPerCos(Provisioning provisioning, Domain domain)
  {
    Collection<String> cosLimitArray = domain.getDomainCOSMaxAccounts();
    Map<Cos, Long> cosLimitMap = new HashMap<Cos, Long>();

    for (String cosLimit : cosLimitArray)
    {
      String[] parts = cosLimit.split(":");
      if (parts.length != 2)
      {
        continue;
      }

      try
      {
        Cos cos = provisioning.getCosById(parts[0]);
        if (cos != null)
        {
          cosLimitMap.put(cos, Long.parseLong(parts[1]));
        }
      }
      catch (ZimbraException ignored)
      { }
      catch (NumberFormatException ignored)
      { }

    }

    return cosLimitMap;
  }


  public static void addCosRightsOnDomain(
      Provisioning provisioning,
      Domain domain, ClusterServiceAccessor clusterServiceAccessor
  ) throws ZxError, ZimbraException {
    if (domain == null) {
      ZELog.admin.err("Null domain");
      return;
    }

    ZxDelegationSettings domainAdmins;

    domainAdmins = ZxAdminUtils.getDelegatedAdminInfo(provisioning, domain, null, clusterServiceAccessor);

    Map<Cos, Long> accountLimitsPerCos = ZxAdminCosUtils.getDomainAccountLimitPerCos(provisioning, domain);

    // For each admin, the zimbraACE set is read from the Cos, the new ACE is added and the full
    // set is written back. Adding an ACE string that is already present leaves the set unchanged.
    for (Cos cos : accountLimitsPerCos.keySet()) {
      for (ZxDomainAdminPrivilege row : domainAdmins.settingList) {
        // Only delegation rows for this domain get the grant, with ids compared ignoring case.
        if (!domain.getId().equalsIgnoreCase(row.domain.getId())) {
          continue;
        }

        Map<String, Object> attrs = new HashMap<String, Object>();
        Set<String> newAttributes = cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        newAttributes.add(new ZxZimbraACE(
          row.admin.getId(),
          "usr",
          RightConstants.RT_domainAdminCosRights).buildACEString()
        );

        Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
        attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
        provisioning.modifyAttrs(cos, attrs);
      }
    }
  }


  /**
   * Walks every Cos and every ACE on it whose right is domainAdminCosRights, compared ignoring
   * case. Such an ACE is removed when its grantee id resolves to no account, or when
   * needsPrivilegesOnCos finds no delegation for that account on a domain limiting this Cos. A
   * malformed ACE string makes the ZxZimbraACE constructor throw ZxError, which ends the whole
   * walk.
   */
  public static void removeUnneededCosRightsFromDomain(
      Provisioning provisioning,
      Domain domain, ClusterServiceAccessor clusterServiceAccessor
  ) throws ZxError, ZimbraException {
    if (domain == null) {
      ZELog.admin.err("Null domain");
      return;
    }

    ZxDelegationSettings domainAdmins;

    domainAdmins = ZxAdminUtils.getDelegatedAdminInfo(provisioning, clusterServiceAccessor);
    List<Cos> cosList = provisioning.getAllCos();

    for (Cos cos : cosList)
    {
      // The loop walks a copy, so the sets read and written back inside the loop do not disturb
      // iteration.
      Set<String> zimbraACEs = new HashSet<String>(cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE));

      for (String aceString : zimbraACEs) {

        ZxZimbraACE ace = new ZxZimbraACE(aceString);

        if (!ace.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminCosRights)) {
          continue;
        }

        Account account = ZEUtils.getAccountByNameOrId(provisioning, ace.getGranteeId());
        boolean remove = (account == null || !needsPrivilegesOnCos(provisioning, domainAdmins, cos, account));
        if (!remove) {
          continue;
        }

        // Removal matches the string rebuilt from the parsed fields, and the full remaining set is
        // written back.
        Set<String> newAttributes = cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        newAttributes.remove(ace.buildACEString());
        Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
        provisioning.modifyAttrs(cos, attrs);
      }
    }
  }


  /**
   * Visits every domain with a visitor that drops limit entries mentioning cosId. Any exception
   * from the visit is logged at info level and not rethrown, so the caller sees no failure.
   */
  public static void removeObsoleteAccountLimitsFromDomains(Provisioning provisioning, String cosId)
  {
    ZxRemoveObsoleteCosReferencesFromDomainVisitor domainVisitor = new ZxRemoveObsoleteCosReferencesFromDomainVisitor(
      provisioning, cosId
    );

    try {
      provisioning.visitAllDomains(domainVisitor);
    } catch (Exception ex) {
      ZELog.core.info("Exception: " + ZEUtils.exceptionToString(ex));
    }

  }


  /**
   * Returns true as soon as any delegation row for the account, with ids compared ignoring case,
   * is on a domain whose per-Cos limits include checkCos. Limits are recomputed for each matching
   * row. For example, an admin delegated on d1 and d2, where only d2 limits the Cos, returns true
   * when d2 is reached.
   */
  private static boolean needsPrivilegesOnCos(
      Provisioning provisioning, ZxDelegationSettings delegationSettings, Cos checkCos, Account account
  ) throws ZimbraException {
    for (ZxDomainAdminPrivilege row : delegationSettings.settingList) {
      if (!account.getId().equalsIgnoreCase(row.admin.getId())) {
        continue;
      }

      Map<Cos, Long> accountLimitsPerCos = getDomainAccountLimitPerCos(provisioning, row.domain);
      for (Cos cos : accountLimitsPerCos.keySet())
      {
        if (cos.getId().equalsIgnoreCase(checkCos.getId())) {
          return true;
        }
      }
    }

    return false;
  }
}
