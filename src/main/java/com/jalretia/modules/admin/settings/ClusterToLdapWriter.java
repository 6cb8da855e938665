/*
 * Pushes the admin settings held in the domain, delegated and account configs out to the
 * directory, one domain at a time. For each domain it first upserts the account limit, mail quota
 * and per-COS account limits, then upserts the settings of every delegated admin listed for that
 * domain. A ZxError on the domain upsert is logged, and that domain's delegated admins are still
 * processed afterwards. Each admin's failure is likewise logged without stopping the loop.
 */
package com.jalretia.modules.admin.settings;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class ClusterToLdapWriter {

    private final Provisioning mProvisioning;
    private final DelegationSettingsEditor mDelegationSettingsEditor;
    private final DomainSettingsEditor mDomainSettingsEditor;
    private final DelegatedConfigAccessor mDelegatedConfigAccessor;
    private final DomainConfig mDomainConfig;
    private final DelegatedConfig mDelegatedConfig;
    private final AccountConfig mAccountConfig;

    @Inject
    public ClusterToLdapWriter(
            Provisioning provisioning,
            DelegationSettingsEditor delegationSettingsEditor,
            ConfigProvider configProvider,
            DomainSettingsEditor domainSettingsEditor,
            DelegatedConfigAccessor delegatedConfigAccessor
    ) {
        mProvisioning = provisioning;
        mDelegationSettingsEditor = delegationSettingsEditor;
        mDomainSettingsEditor = domainSettingsEditor;
        mDelegatedConfigAccessor = delegatedConfigAccessor;
        mDomainConfig = configProvider.getDomainConfig();
        mDelegatedConfig = configProvider.getDelegatedConfig();
        mAccountConfig = configProvider.getAccountConfig();
    }

    public void write() {
        List<Domain> AllDomains = mProvisioning.getAllDomains();

        for (Domain domain : AllDomains) {
            // Built fresh for each domain, mapping each COS object resolved from a stored COS id
            // to its maximum account count.
            Map<Cos, Long> cosLongMap = new HashMap<Cos, Long>();
            DomainCOSMaxAccounts domainCOSMaxAccounts = mDomainConfig.getDomainCOSMaxAccounts(domain);

            Set<String> cosKeySet = domainCOSMaxAccounts.getAllCos();
            // For example, stored ids A with 10 and B with 5 give a two-entry map whose keys are
            // the COS objects looked up for A and B.
            for (String cosKeyString : cosKeySet) {
                cosLongMap.put(mProvisioning.getCosById(cosKeyString), domainCOSMaxAccounts.getMaxAccountPerCos(cosKeyString));
            }
            try {
                // The domain-wide limits come from the domain config, so this writes back what the
                // config holds rather than reading anything from the domain object.
                mDomainSettingsEditor.upsertDomain(
                    domain, mDomainConfig.getDomainMaxAccounts(domain),
                    mDomainConfig.getMailDomainQuota(domain),
                    cosLongMap
                );
            } catch (ZxError zxError) {
                // The full error is logged only at debug level, while the info line names the
                // domain.
                ZELog.admin.debug(zxError.toString());
                ZELog.admin.info("Unable to write admin configuration to ldap for domain: " + domain.getName());
            }
            // Admin ids come from the accessor, while each admin's flags come from the delegated
            // config below.
            List<String> delegAdminListOfDomain =
                mDelegatedConfigAccessor.getDelegAdminListOfDomain(domain.getId());
            for (String delegatedAdmin : delegAdminListOfDomain) {
                // A failed lookup is logged and only this admin is skipped.
                Account account;
                try {
                    account = mProvisioning.assertAccountById(delegatedAdmin);
                } catch (RuntimeException lookupError) {
                    ZELog.admin.debug(lookupError.toString());
                    ZELog.admin.info("Unable to write admin configuration to ldap for account: " + delegatedAdmin);
                    continue;
                }
                try {
                    // Flags are read with the admin id followed by the domain id, matching the key
                    // AdminRepairAfterRestore writes; the quota is read per account, not per
                    // domain.
                    mDelegationSettingsEditor.upsertDelegated(account, domain,
                            mDelegatedConfig.canViewMail(delegatedAdmin + domain.getId()),
                            mDelegatedConfig.canEditFeatures(delegatedAdmin + domain.getId()),
                            mAccountConfig.getDomainAdminMaxMailQuota(account));
                } catch (ZxError zxError) {
                    ZELog.admin.debug(zxError.toString());
                    ZELog.admin.info("Unable to write admin configuration to ldap for account: " + account.getName());
                }
            }
        }
    }
}
