/*
 * Runs a scan limited to the item ids it was given instead of a whole account. The constructor
 * fixes the inherited settings, and exec replaces the account walk with one lookup per item on the
 * live store. All lookups feed a single ItemScanVisitor that writes to the default backup store.
 * Errors gather in the inherited exception receiver.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;

import java.util.Set;

import org.openzal.zal.Provisioning;

/**
 * The real-time backup of some items of one account: each is read again from the mail store and
 * copied into the local server's backup when it changed.
 */
public class ItemScanOperation extends AccountScanOperation
{
  public ItemScanOperation(
    ZimbraAccessorFactory zimbraAccessorFactory,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    OperationStopperFactory operationStopperFactory,
    String operationName,
    String origin,
    String requesterAddress,
    String accountId,
    String accountName,
    int mailboxId,
    Set<BackupItemId> items
  )
  {
    // Every item scan is built with deep false, mustNotify false and visibleByUser false,
    // whichever factory creates it.
    super(
      zimbraAccessorFactory,
      legacyBackupStoreProvider,
      configProvider,
      provisioning,
      operationStopperFactory,
      operationName,
      origin,
      requesterAddress,
      accountId,
      accountName,
      mailboxId,
      false,
      items,
      false,
      false,
      Mode.SCAN
    );
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // The log context is frozen for the whole run and ended in the finally block, so it is closed
    // even when the run fails.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try
    {
      BackupStoreAccessor destination = mLegacyBackupStoreProvider.getDefaultStoreAccessor();
      BackupStoreReadOnlyAccessor zimbraAccessor = mZimbraAccessorFactory.createZimbraAccessor();
      // One visitor serves all the items, so its counters add up across the whole set.
      ItemScanVisitor visitor = new ItemScanVisitor(
        destination,
        mOperationStopper,
        mScanStatistics,
        mExceptionReceiver,
        isBlobless()
      );
      for (BackupItemId itemId : mItems)
      {
        // Checked before each lookup, so a stop request ends the run between items.
        mOperationStopper.checkIfOperationIsStopping();
        zimbraAccessor.visitItemById(visitor, mExceptionReceiver, new MostRecentDateSelector(), itemId);
      }
      // Only here does a blocking error held by the receiver become this method's exception.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    finally
    {
      // Feedback is updated in the finally block, so progress is reported whether the run ends
      // normally, by a stop or by an error.
      mFeedbackProvider.update();
      CurrentZeLogContext.end();
    }
  }
}
