/*
 * Restores backed-up accounts one at a time by driving a RawRestoreRouter. For each account it
 * restores the account's own metadata, then its mailbox index, then every non-deleted item stored
 * under the account, and finally a closing step that receives the timestamp returned by the index
 * restore. Items go through an inner item visitor that sends each item's metadata back through the
 * same router with the same two flags. Accounts and items therefore share one router, one store
 * accessor and one exception receiver.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;

import org.openzal.zal.lib.Filter;

public class RawRestoreAccountVisitor extends BackupAccountVisitor
{
  /**
   * Built from the factory over the same store accessor this visitor reads from, so routed
   * restores and item walks use one backup store.
   */
  private       RawRestoreRouter         mLowLevelRestorerRouter;
  private       BackupStoreAccessor      mBackupStoreAccessor;
  private       RawRestoreExceptionReceiver mRawRestoreExceptionReceiver;
  private final boolean                     mSkipProvisioning;
  private final boolean                     mDeleteWhenConflict;
  private       BackupItemVisitor           mBackupItemVisitor;

  @Inject
  public RawRestoreAccountVisitor(
                                  RawRestoreRouterFactory lowLevelRestorerRouterFactory,
                                  @Assisted BackupStoreAccessor backupStoreAccessor,
                                  @Assisted RawRestoreExceptionReceiver rawRestoreExceptionReceiver,
                                  @Assisted("skipProvisioning") boolean skipProvisioning,
                                  @Assisted("deleteWhenConflict") boolean deleteWhenConflict
  )
  {
    mLowLevelRestorerRouter = lowLevelRestorerRouterFactory.create( backupStoreAccessor );
    mBackupStoreAccessor = backupStoreAccessor;
    mRawRestoreExceptionReceiver = rawRestoreExceptionReceiver;
    mSkipProvisioning = skipProvisioning;
    mDeleteWhenConflict = deleteWhenConflict;
    // Created once and reused for every account. It ignores the content accessor and read info and
    // restores from the item's metadata alone.
    mBackupItemVisitor = new BackupItemVisitor()
    {
      @Override
      protected void _visit( BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo )
        throws Exception
      {
        mLowLevelRestorerRouter.restore( entry.getMetadata(), mSkipProvisioning, mDeleteWhenConflict );
      }
    };
  }

  @Override
  protected void _visit( final BackupAccount entry, final ContentAccessorFactory contentAccessorFactory, final ReadInfo readInfo )
    throws Exception
  {
    mLowLevelRestorerRouter.restore( entry.getMetadata(), mSkipProvisioning, mDeleteWhenConflict );
    // Runs before any item is visited. The returned value is kept and only handed to
    // restoreAfterItems once the item walk has finished.
    final long timeStampIndex = mLowLevelRestorerRouter.restoreMailboxIndex( entry.getMetadata() );
    // Only an account id is expected here. The three other id kinds throw
    // UnsupportedOperationException, which ends this account's visit before restoreAfterItems
    // runs.
    entry.getId().interpret( new BackupItemInterpreter<Void>()
    {
      @Override
      public Void interpret( BackupZimbraItemId zimbraItemId )
      {
        throw new UnsupportedOperationException(  );
      }

      @Override
      public Void interpret( BackupDriveItemId driveItemId )
      {
        throw new UnsupportedOperationException(  );
      }

      @Override
      public Void interpret( BackupChatItemId chatItemId )
      {
        throw new UnsupportedOperationException(  );
      }

      @Override
      public Void interpret( BackupAccountItemId backupAccountItemId )
      {
        // The item walk takes the same exception receiver that the operation checks at its end.
        // Items flagged as deleted are filtered out, so they never reach the item visitor.
        mBackupStoreAccessor.visitMultiItems(
          mBackupItemVisitor,
          mRawRestoreExceptionReceiver,
          MostRecentDateSelector.sInstance,
          new Filter<BackupItem>()
          {
            @Override
            public boolean filterOut( BackupItem itemInfo )
            {
              return itemInfo.isDeleted();
            }

            @Override
            public void setChildFilter( Filter<BackupItem> filter )
            {

            }
          },
          backupAccountItemId.getAccountId(),
          2
        );
        return null;
      }
    });
    mLowLevelRestorerRouter.restoreAfterItems( entry.getMetadata(), mSkipProvisioning, mDeleteWhenConflict, timeStampIndex );
  }
}
