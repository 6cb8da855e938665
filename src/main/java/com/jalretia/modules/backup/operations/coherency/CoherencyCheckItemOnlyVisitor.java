/*
 * Checks the metadata of each visited backup item and records its account id. When a check throws,
 * the error goes to the receiver and the same item is visited again by id across all dates, using
 * this visitor. mStep counts visits across those re-entries and is cleared only by resetStep.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

public class CoherencyCheckItemOnlyVisitor
    extends BackupItemVisitor
{
  /**
   * Allows ten visits; the eleventh call logs a warning and returns without checking.
   */
  private static final int MAX_VISITS = 10;
  private final CoherencyCheckMetadataItem mCheckMetadata;
  private final BackupStoreReadOnlyAccessor        mBackupStoreAccessor;
  private final ExceptionReceiver          mExceptionReceiver;
  private final Set<String>                mAccountIds;
  private final DateSelector               mAllDatesSelector;
  /**
   * Set to false in the constructor and never reassigned in this class.
   */
  private boolean mAccountDeleted;
  private int     mStep = 0;

  public CoherencyCheckItemOnlyVisitor(
      CoherencyCheckMetadataItem checkMetadata,
      BackupStoreReadOnlyAccessor backupStoreAccessor,
      ExceptionReceiver exceptionReceiver,
      Set<String> accountIds
  )
  {
    mCheckMetadata = checkMetadata;
    mBackupStoreAccessor = backupStoreAccessor;
    mExceptionReceiver = exceptionReceiver;
    mAccountIds = accountIds;
    mAccountDeleted = false;
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  protected void _visit(
      BackupItem entry,
      ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception
  {
    mStep++;
    // Bounds the re-visits triggered after a failed check
    if (mStep > MAX_VISITS)
    {
      ZELog.backup.warn("Cannot fix backup item " + entry.getId().toString());
      return;
    }
    try
    {
      mCheckMetadata.checkMetadata(entry, contentAccessorFactory, mAccountDeleted);
      // The account id is added only after the metadata check succeeds.
      mAccountIds.add(entry.getMetadata().getId().getAccountId().toString());
    }
    catch (Throwable t)
    {
      mExceptionReceiver.continueAfterException(t);
      // Passing this visitor back re-enters _visit, and each re-entry raises mStep. For example, a
      // check that keeps failing runs visits 1 to 10, and visit 11 stops the chain.
      mBackupStoreAccessor.visitItemById(
          this,
          mExceptionReceiver,
          mAllDatesSelector,
          entry.getId()
      );
    }
  }

  /**
   * Returns this so the reset visitor can be passed straight into a visit call. Without a reset, a
   * new item would inherit the old count.
   */
  public BackupItemVisitor resetStep()
  {
    mStep = 0;
    return this;
  }
}
