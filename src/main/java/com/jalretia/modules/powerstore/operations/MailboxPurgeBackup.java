/*
 * Queues a one-off operation that deletes a purged account's data from the backup.
 * startPurgeOperation checks the backup module switch and hands a new PurgeAccountBackupOperation
 * to the OperationManager, which runs its exec later. The operation uses the outer singleton's
 * store provider, remote metadata handler and stopper factory. It runs three removal steps in a
 * fixed order and wraps a ZxError from any of them in OperationBlockingError.
 */
package com.jalretia.modules.powerstore.operations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.services.BackupModuleSwitches;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.ZimbraId;

/**
 * Removes from the backup an account whose mailbox was purged: its backup, then its archived
 * metadata, as the backup purge does for accounts past their retention.
 */
@Singleton
public class MailboxPurgeBackup
{
  private final BackupModuleSwitches      mBackupModuleSwitches;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final MetadataOnRemoteVolume    mMetadataOnRemoteVolume;
  private final OperationManager          mOperationManager;
  private final OperationStopperFactory   mOperationStopperFactory;

  @Inject
  public MailboxPurgeBackup(
    BackupModuleSwitches backupModuleSwitches,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    MetadataOnRemoteVolume metadataOnRemoteVolume,
    OperationManager operationManager,
    OperationStopperFactory operationStopperFactory
  )
  {
    mBackupModuleSwitches = backupModuleSwitches;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mOperationManager = operationManager;
    mOperationStopperFactory = operationStopperFactory;
  }

  /**
   * Queues the removal and returns the queued operation, or null when the backup module is not
   * running.
   */
  public StatefulOperation startPurgeOperation(
    String accountId,
    String origin,
    String requesterAddress,
    Set<String> notificationMails
  ) throws UnableToQueueOperationError
  {
    // Callers must handle null: with the switch off nothing is queued and no error is raised.
    if (!mBackupModuleSwitches.getModuleSwitch().isOn())
    {
      return null;
    }
    // Queueing can throw UnableToQueueOperationError. The account id is not checked here, only
    // when exec builds a ZimbraId from it.
    return mOperationManager.queueOperation(
      new PurgeAccountBackupOperation(accountId, origin, requesterAddress, notificationMails)
    );
  }

  /**
   * A non-static inner class, so it reaches the outer instance's injected services.
   */
  private class PurgeAccountBackupOperation extends BaseOperation
  {
    private final String           mAccountId;
    private final OperationStopper mOperationStopper;

    PurgeAccountBackupOperation(String accountId, String origin, String requesterAddress, Set<String> notificationMails)
    {
      super(new OperationInfo(
        new OperationId(),
        "PurgeAccountBackup",
        "Purge Account Backup",
        ModuleName.BACKUP,
        true,
        false,
        notificationMails,
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.ACCOUNT),
        false,
        false
      ));
      mAccountId = accountId;
      // Needs getOperationInfo(), so it must come after super(...); the stopper is created for
      // this operation's id.
      mOperationStopper = mOperationStopperFactory.createOperationStopper(getOperationInfo().getId());
    }

    @Override
    @Nonnull
    public Container exportParameters()
    {
      // Exports the account id, origin and requester; the notification addresses are not among the
      // parameters.
      Container container = new ContainerImpl();
      container.putString("accountId", mAccountId);
      container.putString("origin", getOperationInfo().getOrigin());
      container.putString("requesterAddress", getOperationInfo().getRequesterAddress());
      return container;
    }

    @Nonnull
    @Override
    public FeedbackProvider getFeedbackProvider()
    {
      // This operation has no feedback or notification support.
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
      // The log context is bound to this operation and frozen for the whole run, then ended in
      // finally, so every step runs inside it even when one fails.
      CurrentZeLogContext.begin().setOperation(this).freeze();
      try
      {
        ZimbraId accountId = new ZimbraId(mAccountId);
        ZELog.backup.info("Purging the backup of account " + mAccountId);
        // syncAndGet waits for the backup purge to finish before the metadata steps begin; if it
        // throws a ZxError, neither metadata step runs.
        mLegacyBackupStoreProvider.getDefaultStoreAccessor().purgeBackupAccount(accountId).syncAndGet();
        // Removes the account's metadata on the remote volume, then removes its id from the backup
        // file; the set holds only this account.
        mMetadataOnRemoteVolume.purgeAccount(accountId);
        mMetadataOnRemoteVolume.removeAccountsFromBackupFile(Collections.singleton(mAccountId));
      }
      catch (ZxError zxError)
      {
        // Only ZxError is wrapped; steps already completed are not undone.
        throw new OperationBlockingError(getOperationInfo(), zxError);
      }
      finally
      {
        CurrentZeLogContext.end();
      }
    }
  }
}
