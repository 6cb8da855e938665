/*
 * Rebuilds delegated-admin settings after a restore by reading each domain's raw ACE strings and
 * keeping the grants of the domain admin right to user grantees. For each grantee that is in the
 * given restored-account list, is a delegated admin and is not a full admin, it recomputes the
 * mail-view and feature-edit flags from that same ACE set. The results go into the shared
 * delegated and account configs, keyed by account id followed by domain id. Failures are contained
 * per domain, so one bad domain does not stop the rest.
 */
package com.jalretia.modules.admin.settings;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxZimbraACE;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;

/**
 * This class oversees the repair of Jalretia admin settings after a restore.
 */

public class AdminRepairAfterRestore {

    /**
     * The configs are fetched once from the provider at construction and are written for each
     * qualifying admin found in any domain.
     */
    private final DelegatedConfig mDelegatedConfig;
    private final AccountConfig mAccountConfig;
    private final Provisioning mProvisioning;
    private final DomainConfig mDomainConfig;

    @Inject
    public AdminRepairAfterRestore(Provisioning provisioning, ConfigProvider configProvider) {
        mProvisioning = provisioning;
        mAccountConfig = configProvider.getAccountConfig();
        mDelegatedConfig = configProvider.getDelegatedConfig();
        mDomainConfig = configProvider.getDomainConfig();
    }


    /**
     * For every domain, rebuilds the delegated admin settings (view mail, edit features, max mail quota)
     * of the restored delegated admins from the domain's ACEs.
     */
    public void restore(List<String> accountIdsList) {
        List<Domain> allDomains = mProvisioning.getAllDomains();
        for (Domain domain : allDomains) {
            try {
                // Runs before the ACEs are read for each domain; a ZxError from here or from the
                // extraction skips only this domain, after logging its name.
                ZxAdminUtils.readFromDomain(mDomainConfig, domain);
                // The raw ACE strings of the domain; this one set is used both to find grantees
                // and to check their other rights.
                Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
                jalretiaAdminsExtraction(domain, attributeSet, accountIdsList);
            } catch (ZxError zxError) {
                ZELog.backup.err("Error repairing domain: " + domain.getName());
            }
        }
    }

    /**
     * Parses every ACE string, then keeps only the domain admin right grants before checking each
     * grantee.
     */
    private void jalretiaAdminsExtraction(
            final Domain domain,
            Set<String> attributeSet,
            List<String> zebAccountIdList
    ) throws ZxError {
        Set<ZxZimbraACE> zxZimbraACESet = new HashSet<>();
        for (String attribute : attributeSet) {
            zxZimbraACESet.add(new ZxZimbraACE(attribute));
        }

        Set<ZxZimbraACE> acesOfDomainAdminRights;
        // Sets.filter returns a live view of the parsed set, not a copy, so the predicate is
        // evaluated while the loop below iterates.
        acesOfDomainAdminRights = Sets.filter(
                zxZimbraACESet,
                new Predicate<ZxZimbraACE>() {
                    @Override
                    public boolean apply(ZxZimbraACE zxZimbraACE) {
                        // Right name and grantee type match ignoring case, but the modifier must
                        // equal "" or "+" exactly, so any other modifier is excluded.
                        return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights)
                               && zxZimbraACE.getGranteeType().equalsIgnoreCase("usr")
                               && (zxZimbraACE.getRightModifier().equals("") || zxZimbraACE.getRightModifier().equals("+"));
                    }
                }
        );
        for (ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights) {
            // A null result is rejected by the first check below, so a grantee that cannot be
            // found is simply skipped.
            Account granteeAccount = mProvisioning.getAccountById(aceOfDomainAdminRight.getGranteeId());
            // Only restored accounts that are delegated admins and not full admins are repaired;
            // for example, a grantee flagged both delegated and full admin is left unchanged.
            if (granteeAccount != null
                    && zebAccountIdList.contains(granteeAccount.getId())
                    && granteeAccount.isIsDelegatedAdminAccount()
                    && !(granteeAccount.isIsAdminAccount())) {
                // Both flags are derived from this domain's ACE set for this grantee, not from any
                // earlier stored config.
                boolean canViewMail = ZxAdminUtils.hasRight(
                        attributeSet, granteeAccount, RightConstants.RT_adminLoginAs
                );
                boolean canEditFeaturesTab = ZxAdminUtils.hasRight(
                        attributeSet, granteeAccount, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights
                );
                // Read from the account itself and copied unchanged into the account config.
                long domainAdminMaxMailQuota = granteeAccount.getDomainAdminMaxMailQuota();

                // The key is account id plus domain id with no separator, the same form
                // ClusterToLdapWriter uses when reading these flags back.
                mDelegatedConfig.setCanEditFeature(granteeAccount.getId() + domain.getId(), canEditFeaturesTab);
                mDelegatedConfig.setCanViewMail(granteeAccount.getId() + domain.getId(), canViewMail);
                mAccountConfig.setDomainAdminMaxMailQuota(granteeAccount, domainAdminMaxMailQuota);
                ZELog.backup.info("repair of delegated admin " + granteeAccount.getId() + "of domain "
                                    + domain.getId());
            }
        }
    }
}
