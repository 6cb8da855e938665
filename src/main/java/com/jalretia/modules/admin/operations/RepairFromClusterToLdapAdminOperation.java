/*
 * Reapplies every domain's admin delegation and domain limits from the stored configuration
 * through the settings editors. exec walks all provisioned domains. For each one it snapshots the
 * listed delegated admins' settings from the config and calls the editor's removal for every user
 * grantee of the domain-admin right found in the domain's ACE attribute. It then rewrites the
 * domain limits and re-adds the listed delegated admins with the saved settings. Progress goes
 * into one feedback container that both the feedback provider and the progress template read. Any
 * ZxError is logged and stops the whole run as an OperationBlockingError, and domains already
 * processed keep their new state.
 */
package com.jalretia.modules.admin.operations;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackBuilder;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.admin.ZxZimbraACE;
import com.jalretia.modules.admin.settings.DelegationSettingsEditor;
import com.jalretia.modules.admin.settings.DomainSettingsEditor;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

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
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;

public class RepairFromClusterToLdapAdminOperation extends BaseOperation
{

    @Nonnull
    private final DelegatedConfigAccessor mDelegatedConfigAccessor;
    @Nonnull
    private final DelegationSettingsEditor mDelegationSettingsEditor;
    @Nonnull
    private final DomainSettingsEditor mDomainSettingsEditor;
    @Nonnull
    private final OperationStopper mOperationStopper;
    @Nonnull
    private final Provisioning mProvisioning;
    @Nonnull
    private final FeedbackProviderImpl mFeedbackProvider;
    /**
     * This is a live progress container injected per operation: exec writes numDomainToRep and
     * numRepDomain into it, and the feedback builder below returns this same reference.
     */
    @Nonnull
    private final Container mFeedback;
    @Nonnull
    private final DomainConfig mDomainConfig;
    @Nonnull
    private final AccountConfig mAccountConfig;
    @Nonnull
    private final DelegatedConfig mDelegatedConfig;

    /**
     * The template refers to the two keys exec stores in mFeedback, so renaming either key in exec
     * must be mirrored here.
     */
    public final static String sProgressTemplate =
        " -- \n" + " Repaired domain: ${0,numRepDomain}/${??,numDomainToRep}";

    @Inject
    public RepairFromClusterToLdapAdminOperation(
        @Nonnull final ContainerImpl feedback,
        @Nonnull final OperationStopperFactory operationStopperFactory,
        @Nonnull final Provisioning provisioning,
        @Nonnull final ConfigProvider configProvider,
        @Nonnull final DelegatedConfigAccessor delegatedConfigAccessor,
        @Nonnull final DelegationSettingsEditor delegationSettingsEditor,
        @Nonnull final DomainSettingsEditor domainSettingsEditor,
        @Nonnull @Assisted("origin") final String origin,
        @Nonnull @Assisted("requester") final String requester)
    {
        super(new OperationInfo(
            new OperationId(),
            "RepairAdminToLdap",
            "Repair Admin To Ldap Operation",
            ModuleName.ADMIN,
            true,
            true,
            Collections.<String>emptySet(),
            origin,
            requester,
            new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.ACCOUNT, OperationGroup.DOMAIN),
            true,
            false
        ));
        // The three config views are fetched once at construction and reused for every domain in
        // exec.
        mAccountConfig = configProvider.getAccountConfig();
        mDomainConfig = configProvider.getDomainConfig();
        mDelegatedConfig = configProvider.getDelegatedConfig();
        mDelegatedConfigAccessor = delegatedConfigAccessor;
        mDelegationSettingsEditor = delegationSettingsEditor;
        mDomainSettingsEditor = domainSettingsEditor;
        mProvisioning = provisioning;
        mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
        mFeedback = feedback;
        // The anonymous builder closes over mFeedback, so each feedback request sees the counters
        // as they stand at that moment.
        mFeedbackProvider = new FeedbackProviderImpl(
            new FeedbackBuilder()
            {
                @Nonnull
                @Override
                public Container buildFeedback()
                {
                    return mFeedback;
                }
            }
        );
    }

    @Nonnull
    @Override
    public Container exportParameters()
    {
        final Container container = new ContainerImpl();
        final OperationInfo operationInfo = getOperationInfo();
        container.putString("origin", operationInfo.getOrigin());
        container.putString("requesterAddress", operationInfo.getRequesterAddress());
        // Only origin and requester are exported, because the run covers all domains and has no
        // single target id to record.
        return container;
    }

    @Nonnull
    @Override
    public FeedbackProvider getFeedbackProvider()
    {
        return mFeedbackProvider;
    }

    @Nonnull
    @Override
    public OperationStopper getOperationStopper()
    {
        return mOperationStopper;
    }

    @Nonnull
    @Override
    public NotificationBuilderFactory getNotificationBuilderFactory(final SeverityLevel severityLevel)
    {
        // Severity is ignored, and every level gets the same progress-template notification.
        return new GenericNotificationBuilderFactory(this, sProgressTemplate);
    }

    @Nonnull
    @Override
    public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(final boolean includeSensitiveData)
    {
        // includeSensitiveData is ignored, and the result matches the severity-based factory.
        return new GenericNotificationBuilderFactory(this, sProgressTemplate);
    }

    @Override
    public void exec() throws OperationBlockingError
    {
        CurrentZeLogContext.begin().setOperation(this).freeze();
        try
        {
            final List<Domain> allDomains = mProvisioning.getAllDomains();
            // The total is stored before any domain is touched. With 5 domains, numDomainToRep
            // stays 5 throughout, while numRepDomain climbs from 1 to 5 as each domain completes.
            mFeedback.putLong("numDomainToRep", allDomains.size());
            int counter = 0;
            for(final Domain domain : allDomains)
            {
                final Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
                final Set<ZxZimbraACE> zxZimbraACESet = new HashSet<ZxZimbraACE>();
                for(final String attribute : attributeSet)
                {
                    // Each raw ACE attribute string is parsed into a ZxZimbraACE so that the right
                    // name, grantee type and grantee id can be read separately.
                    zxZimbraACESet.add(new ZxZimbraACE(attribute));
                }
                // Sets.filter returns a lazy view evaluated on iteration, not a copy.
                // zxZimbraACESet is complete and not changed afterwards, so the view stays fixed.
                // Only grantees of type usr holding the domain-admin right are kept, and both
                // values are compared case-insensitively.
                final Set<ZxZimbraACE> acesOfDomainAdminRights = Sets.filter(
                    zxZimbraACESet,
                    new Predicate<ZxZimbraACE>()
                    {
                        @Override
                        public boolean apply(final ZxZimbraACE zxZimbraACE)
                        {
                            return zxZimbraACE.getRightName()
                                                  .equalsIgnoreCase(RightConstants.RT_domainAdminRights) &&
                                   zxZimbraACE.getGranteeType().equalsIgnoreCase("usr");
                        }
                    }
                );
                // The list to restore comes from the stored delegation config, not from the ACEs.
                // A grantee found in the ACEs but absent from this list goes through the removal
                // below and is not re-added.
                final List<String> delegAdminListOfDomain = mDelegatedConfigAccessor.getDelegAdminListOfDomain(domain.getId());
                // Their settings too: the removals delete them from the stored configuration.
                final Map<String, Boolean> viewMail = new HashMap<String, Boolean>();
                final Map<String, Boolean> editFeatures = new HashMap<String, Boolean>();
                final Map<String, Long> adminQuota = new HashMap<String, Long>();
                for(final String delegatedAdmin : delegAdminListOfDomain)
                {
                    // Config keys are the admin id concatenated directly with the domain id; for
                    // example, admin a1 on domain d9 is looked up as a1d9.
                    viewMail.put(delegatedAdmin, mDelegatedConfig.canViewMail(delegatedAdmin+domain.getId()));
                    editFeatures.put(delegatedAdmin, mDelegatedConfig.canEditFeatures(delegatedAdmin+domain.getId()));
                    // The quota lookup takes only the account, not the domain, and is still
                    // captured before the removals below.
                    adminQuota.put(delegatedAdmin, mAccountConfig.getDomainAdminMaxMailQuota(mProvisioning.assertAccountById(delegatedAdmin)));
                }
                for(final ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights)
                {
                    // Grantee ids come from the parsed ACE, so each user holding the right on this
                    // domain goes through the same editor call as RemoveDelegatedOperation.
                    final Account account = mProvisioning.assertAccountById(aceOfDomainAdminRight.getGranteeId());
                    mDelegationSettingsEditor.removeDelegated(account, domain);
                }
                // COS limits are rebuilt as a map keyed by Cos objects: each COS id in the stored
                // domain config is resolved and paired with its per-COS account limit.
                final Map<Cos, Long> cosLongMap = new HashMap<Cos, Long>();

                final DomainCOSMaxAccounts domainCOSMaxAccounts = mDomainConfig.getDomainCOSMaxAccounts(domain);
                final Set<String> cosKeySet = domainCOSMaxAccounts.getAllCos();
                for(final String cosKeyString : cosKeySet)
                {
                    cosLongMap.put(mProvisioning.getCosById(cosKeyString), domainCOSMaxAccounts.getMaxAccountPerCos(cosKeyString));
                }
                // The domain is rewritten from its stored max-accounts, mail quota and per-COS
                // limits after the removals and before the admins are re-added.
                mDomainSettingsEditor.upsertDomain(
                    domain,
                    mDomainConfig.getDomainMaxAccounts(domain),
                    mDomainConfig.getMailDomainQuota(domain),
                    cosLongMap
                );
                for(final String delegatedAdmin : delegAdminListOfDomain)
                {
                    final Account account = mProvisioning.assertAccountById(delegatedAdmin);
                    // Settings come from the maps filled before the removals, so each admin is
                    // restored with the values it had at the start of this domain's pass.
                    mDelegationSettingsEditor.upsertDelegated(account,
                                                              domain, viewMail.get(delegatedAdmin),
                                                              editFeatures.get(delegatedAdmin),
                                                              adminQuota.get(delegatedAdmin));
                }

                // The pre-increment stores a count that includes this domain, so after the first
                // domain finishes the value is 1.
                mFeedback.putLong("numRepDomain", ++counter);
            }
        }
        catch(ZxError zxError)
        {
            // The error is logged in full before it is wrapped, unlike the single-target
            // operations, which only wrap it.
            ZELog.admin.err(ZEUtils.exceptionToString(zxError));
            throw new OperationBlockingError(getOperationInfo(), zxError);
        }
        finally
        {
            CurrentZeLogContext.end();
        }
    }

}
