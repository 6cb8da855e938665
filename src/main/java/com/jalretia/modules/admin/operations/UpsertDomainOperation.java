/*
 * Wraps one domain upsert (account cap, per-mailbox quota and per-COS limits) as an admin
 * operation whose work is handed to DomainSettingsEditor. The constructor builds an OperationInfo
 * with a fresh OperationId and then creates an OperationStopper for that id. exportParameters
 * flattens the same inputs into a Container, turning COS objects into their ids. exec runs the
 * upsert inside a frozen log context that is always closed, and turns a ZxError into an
 * OperationBlockingError.
 */
package com.jalretia.modules.admin.operations;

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
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;

public class UpsertDomainOperation extends BaseOperation
{
  private final OperationStopper    mOperationStopper;
  private final DomainSettingsEditor            mDomainSettingsEditor;
  private final Domain              mDomain;
  private final long                mMaxAccounts;
  private final long                mMaxQuotaPerMailbox;
  private final Map<Cos, Long>      mCosLimits;

  @Inject
  public UpsertDomainOperation(
    OperationStopperFactory operationStopperFactory,
    DomainSettingsEditor domainSettingsEditor,
    @Assisted Domain domain,
    @Assisted("maxAccounts")   long maxAccounts,
    @Assisted("maxQuotaPerMailbox") long maxQuotaPerMailbox,
    @Assisted Map<Cos, Long> cosLimits,
    @Assisted("origin")       String origin,
    @Assisted("requester")       String requesterAddress)
  {
    // Each instance gets a new OperationId, so two upserts of the same domain are still separate
    // operations.
    super(
      new OperationInfo(
        new OperationId(),
        "DomainSetting",
        "Domain Setting Operation",
        ModuleName.ADMIN,
        true,
        false,
        Collections.emptySet(),
        origin,
        requesterAddress,
        new OperationGroupSet(
          OperationGroup.ADMIN,
          OperationGroup.ACCOUNT,
          OperationGroup.DOMAIN
        ),
        false,
        false
      )
    );
    mDomainSettingsEditor = domainSettingsEditor;
    mDomain = domain;
    mMaxAccounts = maxAccounts;
    mMaxQuotaPerMailbox = maxQuotaPerMailbox;
    mCosLimits = cosLimits;

    // The stopper must be created after super(), because the id it is bound to only exists once
    // getOperationInfo() is set.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());

    container.putString("domainId",  mDomain.getId());
    container.putLong("maxAccounts", mMaxAccounts);
    container.putLong("maxQuotaPerMailbox", mMaxQuotaPerMailbox);
    // COS objects can't go into a Container, so limits are re-keyed by COS id; for example, a COS
    // with id "c1" mapped to 50 becomes the entry "c1" -> 50 under "cosLimits".
    Map<String, Object> cosIdStringLimits = new HashMap<String, Object>();

    for (Map.Entry<Cos, Long> cosIntegerEntry : mCosLimits.entrySet())
    {
      cosIdStringLimits.put(cosIntegerEntry.getKey().getId(), cosIntegerEntry.getValue());

    }
    container.putContainer("cosLimits", ZEUtils.buildContainer(cosIdStringLimits));

    return container;
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  @Nullable
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return null;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // The operation is attached to the log context before the upsert, so log lines written during
    // the edit carry this operation.
    CurrentZeLogContext.begin().setOperation(this).freeze();

    try
    {
      mDomainSettingsEditor.upsertDomain(mDomain, mMaxAccounts, mMaxQuotaPerMailbox, mCosLimits);
    }
    catch(ZxError zxError)
    {
      throw new OperationBlockingError(getOperationInfo(), zxError);
    }
    finally
    {
      CurrentZeLogContext.end();
    }

  }
}
