/*
 * Removes all delegated-admin configuration. exec first resets every domain through the domain
 * settings editor. It then resolves each stored delegation entry to its account and domain and
 * removes that delegation. Feedback and both notification factories throw
 * UnsupportedOperationException, so this operation offers neither progress feedback nor
 * notifications. As in the migration operation, a ZxError becomes an OperationBlockingError and
 * the log context is always closed.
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
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.modules.admin.settings.DelegationSettingsEditor;
import com.jalretia.modules.admin.settings.DomainSettingsEditor;
import com.jalretia.modules.backup.operations.OperationStopperFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class DeleteAllDelegatedRightsOperation extends BaseOperation
{
  private final OperationStopper                            mOperationStopper;
  private final DelegationSettingsEditor                    mDelegationSettingsEditor;
  private final DomainSettingsEditor                        mDomainSettingsEditor;
  private final Provisioning                                mProvisioning;
  private final DelegatedConfigAccessor                     mDelegatedConfigAccessor;

  @Inject
  public DeleteAllDelegatedRightsOperation(
      OperationStopperFactory operationStopperFactory,
      DelegationSettingsEditor delegationSettingsEditor,
      DomainSettingsEditor domainSettingsEditor,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress,
      Provisioning provisioning,
      DelegatedConfigAccessor delegatedConfigAccessor
  )
  {
    // Unlike the migration operation, the group set also includes SKIP_LICENSE_CHECK besides the
    // admin, account and domain groups.
    super(new OperationInfo(
        new OperationId(),
        "RemoveAllDelegatedRights",
        "Remove All Delegated Rights Operation",
        ModuleName.ADMIN,
        true,
        false,
        Collections.<String>emptySet(),
        origin,
        requesterAddress,
        new OperationGroupSet(
            OperationGroup.SKIP_LICENSE_CHECK,
            OperationGroup.ADMIN,
            OperationGroup.ACCOUNT,
            OperationGroup.DOMAIN
        ),
        false,
        false
    ));
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mDelegationSettingsEditor = delegationSettingsEditor;
    mDomainSettingsEditor = domainSettingsEditor;

    mProvisioning = provisioning;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    final Container container = new ContainerImpl();
    final OperationInfo operationInfo = getOperationInfo();
    // Only origin and requester are exported, matching the two values the assisted factory takes.
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    return container;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    // Callers must not request feedback from this operation; the call always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // The notification factories throw too, so nothing in this operation supports building
    // notices.
    throw new UnsupportedOperationException();
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    //we throw OperationBlockingError to stop the operation if something goes wrong and we can't proceed
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {
      List<Domain> domainList = mProvisioning.getAllDomains();
      for (Domain domain : domainList) {
        // Every domain is reset before any delegation entry is processed.
        mDomainSettingsEditor.resetDomain(domain);
      }
      // Each entry is a string from which the accessor extracts both an account id and a domain
      // id.
      Collection<String> allDelegatedConfig = mDelegatedConfigAccessor.getAllDelegConfig();
      for (String delegatedConfig : allDelegatedConfig) {
          // A ZxError from these lookups or from the removal ends the loop, leaving later entries
          // unprocessed.
          Account account = mProvisioning.assertAccountById(mDelegatedConfigAccessor.extractAccountId(delegatedConfig));
          Domain domain = mProvisioning.assertDomainById(mDelegatedConfigAccessor.extractDomainId(delegatedConfig));
          mDelegationSettingsEditor.removeDelegated(account, domain);
      }
    } catch (ZxError zxError) {
      throw new OperationBlockingError(getOperationInfo(), zxError);
    } finally {
      CurrentZeLogContext.end();
    }
  }
}
