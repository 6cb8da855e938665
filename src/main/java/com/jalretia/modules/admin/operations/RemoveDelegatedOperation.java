/*
 * Wraps the removal of one account's delegation on one domain as an admin-module operation. Guice
 * assisted injection supplies the account, domain, origin and requester, and the injector supplies
 * the editor and stopper factory. exec opens a log context bound to this operation and calls
 * DelegationSettingsEditor.removeDelegated. It turns any ZxError into an OperationBlockingError
 * that carries this operation's info. The operation offers no feedback provider and no
 * notification factories: two of those getters throw UnsupportedOperationException and the
 * feedback-notification getter returns null.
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

public class RemoveDelegatedOperation extends BaseOperation
{
    private final OperationStopper mOperationStopper;
    private final DelegationSettingsEditor mDelegationSettingsEditor;
    private final Account mAccount;
    private final Domain mDomain;
    @Inject
    public RemoveDelegatedOperation(
        final OperationStopperFactory operationStopperFactory,
        final DelegationSettingsEditor delegationSettingsEditor,
        @Assisted final Account account,
        @Assisted final Domain domain,
        @Assisted("origin") final String origin,
        @Assisted("requester") final String requester)
    {
        super(new OperationInfo(
                new OperationId(),
                "RemoveDelegationSetting",
                "Remove Delegation Setting Operation",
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
        mAccount = account;
        mDomain = domain;
        // The stopper is built from the id generated inside the OperationInfo passed to super, so
        // it is tied to this one operation instance.
        mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
        mDelegationSettingsEditor = delegationSettingsEditor;
    }

    @Nonnull
    @Override
    public Container exportParameters()
    {
        final Container container = new ContainerImpl();
        final OperationInfo operationInfo = getOperationInfo();
        // The requester given to the constructor is exported under the key requesterAddress, not
        // requester, and the account and domain are exported by id only.
        container.putString("origin", operationInfo.getOrigin());
        container.putString("requesterAddress", operationInfo.getRequesterAddress());
        container.putString("accountId", mAccount.getId());
        container.putString("domainId", mDomain.getId());
        return container;
    }

    @Nonnull
    @Override
    public FeedbackProvider getFeedbackProvider()
    {
        // Callers must not ask this operation for feedback, because the call always throws.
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
        // Returns null, as the Nullable annotation allows, rather than throwing as the
        // severity-based getter does.
        return null;
    }

    @Override
    public void exec() throws OperationBlockingError
    {
        // The context is frozen with this operation attached before the editor runs, so logging
        // during the removal runs under it. The finally block below ends it on every exit path,
        // including a thrown OperationBlockingError or an unchecked exception.
        CurrentZeLogContext.begin().setOperation(this).freeze();

        try
        {
            mDelegationSettingsEditor.removeDelegated(mAccount, mDomain);
        }
        catch(final ZxError zxError)
        {
            // Only ZxError is converted; other exceptions from the editor propagate unchanged.
            throw new OperationBlockingError(getOperationInfo(), zxError);
        }
        finally
        {
            CurrentZeLogContext.end();
        }
    }
}
