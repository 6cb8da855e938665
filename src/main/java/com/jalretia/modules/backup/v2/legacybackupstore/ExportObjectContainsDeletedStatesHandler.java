/*
 * Repairs two coherency faults found while reading a backup store and reports them as handled. A
 * metadata object found to be deleted is moved aside as a corrupted file. A file whose name ends
 * in ".del" although its last state is not deleted is re-visited across all dates by an account or
 * item metadata-fixing visitor, with the visitor set to mark the last state deleted. Any other
 * exception type escapes the method unchanged.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Error.CoherencyCheckFileEndsWithDelButIsNotDeleted;
import com.jalretia.modules.backup.operations.coherency.CoherencyCheckBackupObjectIsDeleted;
import com.jalretia.modules.backup.operations.coherency.FixAccountMetadataVisitor;
import com.jalretia.modules.backup.operations.coherency.FixItemMetadataVisitor;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.utils.ExceptionReceiver;

import java.util.function.Function;

public class ExportObjectContainsDeletedStatesHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles    mSaveCorruptedFiles;
  private final FixAccountMetadataVisitor     mFixAccountMetadataVisitor;
  private final FixItemMetadataVisitor        mFixItemMetadataVisitor;
  /**
   * Selects every dated state, so the fixing visitor sees the item's whole history and not just
   * the latest state.
   */
  private final DateSelector                  mAllDatesSelector;

  public ExportObjectContainsDeletedStatesHandler(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
    FixAccountMetadataVisitor fixAccountMetadataVisitor,
    FixItemMetadataVisitor fixItemMetadataVisitor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mFixAccountMetadataVisitor = fixAccountMetadataVisitor;
    mFixItemMetadataVisitor = fixItemMetadataVisitor;
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> adder) throws Throwable
  {
    // rethrow to dispatch on the exception type
    try
    {
      // Exception types not matched by a catch below propagate straight out to the caller, which
      // is why the method declares Throwable.
      throw exception;
    }
    catch(CoherencyCheckBackupObjectIsDeleted e)
    {
      // syncAndGet blocks until the move finishes, so true is returned only after the corrupted
      // file has actually been moved.
      mSaveCorruptedFiles.moveCorruptedMetadataFile(e.getId()).syncAndGet();
      return true;
    }
    catch(CoherencyCheckFileEndsWithDelButIsNotDeleted e)
    {
      // Errors raised during the visit are collected here instead of being thrown from inside the
      // accessor, and are checked after the visit.
      ExceptionReceiver exceptionReceiver = new EmptyExceptionReceiver();
      BackupItemId id = e.getId();
      if (id.isAccount())
      {
        // The flag is set on the shared visitor instance before the visit and is not reset
        // afterwards, so later users of this visitor see it still set.
        mFixAccountMetadataVisitor.setLastStateDeleted(true);
        mBackupStoreAccessor.visitAccountById(mFixAccountMetadataVisitor, exceptionReceiver, mAllDatesSelector, id.getAccountId());
      }
      else
      {
        mFixItemMetadataVisitor.setLastStateDeleted(true);
        mBackupStoreAccessor.visitItemById(mFixItemMetadataVisitor, exceptionReceiver, mAllDatesSelector, id);
      }
      if(exceptionReceiver.hasExceptions())
      {
        // Only the first collected exception is rethrown; any others in the list are dropped.
        throw exceptionReceiver.getExceptionList().get(0);
      }
      return true;
    }
  }
}
