/*
 * Creates or updates one account's delegated-admin settings on one domain as an admin-module
 * operation. The assisted factory supplies the account, domain, view-mail and edit-features flags,
 * mail quota, origin and requester. These are held unchanged until exec passes them to
 * DelegationSettingsEditor.upsertDelegated inside a log context bound to this operation. A ZxError
 * from the editor becomes an OperationBlockingError. The repair operation uses this same editor
 * call to restore admins.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.modules.admin.settings.DelegationSettingsEditor;
import com.jalretia.modules.backup.operations.OperationStopperFactory;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public class UpsertDelegatedOperation extends BaseOperation
{
    private final OperationStopper mOperationStopper;
    private final Domain mDomain;
    /**
     * The setting fields are fixed at construction, so running exec again writes the same values
     * again.
     */
    private final boolean mViewMail;
    private final boolean mCanEditFeatures;
    /**
     * The quota is a primitive long, so it can never be null, and the caller must supply a number.
     */
    private final long mZimbraDomainAdminMaxMailQuota;
    private final DelegationSettingsEditor mDelegationSettingsEditor;
    private final Account mAccount;

    @Inject
    public UpsertDelegatedOperation(
        final OperationStopperFactory operationStopperFactory,
        final DelegationSettingsEditor delegationSettingsEditor,
        @Assisted final Account account,
        @Assisted final Domain domain,
        @Assisted("viewMail") final boolean viewMail,
        @Assisted("canEditFeatures") final boolean canEditFeatures,
        @Assisted final long zimbraDomainAdminMaxMailQuota,
        @Assisted("origin") final String origin,
        @Assisted("requester") final String requester)
    {
        super(new OperationInfo(
                new OperationId(),
                "EditDelegationSetting",
                "Edit Delegation Setting Operation",
                ModuleName.ADMIN,
                true,
                false,
                Collections.<String>emptySet(),
                origin,
                requester,
                new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.ACCOUNT, OperationGroup.DOMAIN),
                false,
                false
            )
        );
        mDomain = domain;
        mViewMail = viewMail;
        mCanEditFeatures = canEditFeatures;
        mZimbraDomainAdminMaxMailQuota = zimbraDomainAdminMaxMailQuota;
        mDelegationSettingsEditor = delegationSettingsEditor;
        mAccount = account;
        // The stopper is built last, from the id created in the OperationInfo passed to super, and
        // it belongs to this instance only.
        mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    }

    @Nonnull
    @Override
    public Container exportParameters()
    {
        final Container container = new ContainerImpl();
        final OperationInfo operationInfo = getOperationInfo();
        container.putString("origin", operationInfo.getOrigin());
        container.putString("requesterAddress", operationInfo.getRequesterAddress());
        container.putString("accountId", mAccount.getId());
        container.putString("domainId", mDomain.getId());
        // Unlike the removal operation, all three settings are exported as typed entries next to
        // the ids; for example, viewMail true, canEditFeatures false and
        // zimbraDomainAdminMaxMailQuota 1024.
        container.putBoolean("canEditFeatures", mCanEditFeatures);
        container.putBoolean("viewMail", mViewMail);
        container.putLong("zimbraDomainAdminMaxMailQuota", mZimbraDomainAdminMaxMailQuota);
        return container;
    }

    @Nonnull
    @Override
    public FeedbackProvider getFeedbackProvider()
    {
        // Feedback is not available for this operation, and the call always throws.
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(final boolean includeSensitiveData)
    {
        // Returns null rather than throwing, as the Nullable annotation allows.
        return null;
    }

    @Override
    public void exec() throws OperationBlockingError
    {
        // The context is frozen with this operation before the editor runs and is ended in the
        // finally block, whether the upsert succeeds or throws.
        CurrentZeLogContext.begin().setOperation(this).freeze();

        try
        {
            mDelegationSettingsEditor.upsertDelegated(mAccount, mDomain, mViewMail, mCanEditFeatures, mZimbraDomainAdminMaxMailQuota);
        }
        catch(final ZxError zxError)
        {
            // Only ZxError is wrapped; other exceptions reach the caller unchanged.
            throw new OperationBlockingError(getOperationInfo(), zxError);
        }
        finally
        {
            CurrentZeLogContext.end();
        }
    }
}
