/*
 * Runs a reset of one domain's settings as an admin-module operation through
 * DomainSettingsEditor.resetDomain. Guice supplies the editor and stopper factory, and the
 * assisted factory supplies the domain, origin and requester. exec binds a log context to this
 * operation for the call and converts a ZxError into an OperationBlockingError. No feedback or
 * notification factory is offered, and all three of those getters throw
 * UnsupportedOperationException.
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
import com.jalretia.modules.admin.settings.DomainSettingsEditor;
import com.jalretia.modules.backup.operations.OperationStopperFactory;

import java.util.Collections;

import javax.annotation.Nonnull;

import org.openzal.zal.Domain;

public class ResetDomainOperation extends BaseOperation
{
    private final OperationStopper mOperationStopper;
    private final DomainSettingsEditor mDomainSettingsEditor;
    private final Domain mDomain;
    @Inject
    public ResetDomainOperation(
        final OperationStopperFactory operationStopperFactory,
        final DomainSettingsEditor domainSettingsEditor,
        @Assisted final Domain domain,
        @Assisted("origin") final String origin,
        @Assisted("requester") final String requester)
    {
        super(new OperationInfo(
                new OperationId(),
                "ResetDomainSetting",
                "Reset Domain Setting Operation",
                ModuleName.ADMIN,
                true,
                false,
                Collections.<String>emptySet(),
                origin,
                requester,
                new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.DOMAIN),
                false,
                false
            )
        );
        mDomain = domain;
        // The stopper is keyed by the id created in the OperationInfo above, so it controls this
        // instance only.
        mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
        mDomainSettingsEditor = domainSettingsEditor;
    }

    @Nonnull
    @Override
    public Container exportParameters()
    {
        final Container container = new ContainerImpl();
        final OperationInfo operationInfo = getOperationInfo();
        container.putString("origin", operationInfo.getOrigin());
        container.putString("requesterAddress", operationInfo.getRequesterAddress());
        // Only the domain id is exported, alongside origin and the requester under the key
        // requesterAddress.
        container.putString("domainId", mDomain.getId());
        return container;
    }

    @Nonnull
    @Override
    public FeedbackProvider getFeedbackProvider()
    {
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

    @Nonnull
    @Override
    public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(final boolean includeSensitiveData)
    {
        // Unlike the delegation operations, this getter throws instead of returning null.
        throw new UnsupportedOperationException();
    }

    @Override
    public void exec() throws OperationBlockingError
    {
        // The context is frozen before the reset so that the editor's logging runs under this
        // operation, and the finally block ends it on every exit.
        CurrentZeLogContext.begin().setOperation(this).freeze();

        try
        {
            mDomainSettingsEditor.resetDomain(mDomain);
        }
        catch(final ZxError zxError)
        {
            // Only ZxError becomes an OperationBlockingError; unchecked exceptions pass through
            // after the log context is ended.
            throw new OperationBlockingError(getOperationInfo(), zxError);
        }
        finally
        {
            CurrentZeLogContext.end();
        }
    }
}
