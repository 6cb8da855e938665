/*
 * Handles errors met while reading the store's metadata files. An UnableToReadBackupFileError is
 * logged, turned into a result through handleUnreadableFile, and passed to the write callback, and
 * the continue flag decides the return value. Subclasses change what happens to the unreadable
 * file by overriding handleUnreadableFile. The flag is false until setContinueAfterException sets
 * it.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.CorruptedBackupFileException;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.function.Function;

/**
 * A metadata file of the store that cannot be read is reported as a corrupted backup file; the
 * operation goes on only when told so. Any other error is thrown back.
 */
public class JSONExceptionHandler implements BackupStoreExceptionHandler
{
  protected final BackupStoreAccessor mBackupStoreAccessor;
  /**
   * Volatile, so a value set on one thread is seen by a thread that is handling an error.
   */
  private volatile boolean            mContinueAfterException;

  @Inject
  public JSONExceptionHandler(@Assisted BackupStoreAccessor backupStoreAccessor)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mContinueAfterException = false;
  }

  /**
   * Returns this so that the call can be chained after construction.
   */
  public JSONExceptionHandler setContinueAfterException(boolean continueAfterException)
  {
    mContinueAfterException = continueAfterException;
    return this;
  }

  protected static CorruptedBackupFileException toCorruptedFile(UnableToReadBackupFileError error)
  {
    // Falls back to the error message when the path is unknown, and to an empty account id when
    // the error has no entry id.
    String file = error.getFilePath().hasValue() ? error.getFilePath().getValue().toString() : error.getMessage();
    String account = error.getEntryId().hasValue() ? error.getEntryId().getValue().getAccountId().getId() : "";
    CorruptedBackupFileException corrupted = new CorruptedBackupFileException(file, account);
    // Keeps the read error as the cause so that its stack trace is not lost.
    corrupted.initCause(error);
    return corrupted;
  }

  /**
   * Does what the error needs; here nothing but reporting it.
   */
  protected Throwable handleUnreadableFile(UnableToReadBackupFileError error, BackupItemId entryId)
  {
    return toCorruptedFile(error);
  }

  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    try
    {
      // Rethrowing the error and catching a single type lets every other error leave this method
      // unchanged.
      throw exception;
    }
    catch (UnableToReadBackupFileError e)
    {
      ZELog.backup.warn(ZEUtils.exceptionToString(e));
      // This is null when the error carries no entry id, so handleUnreadableFile must accept null.
      BackupItemId entryId = e.getEntryId().hasValue() ? e.getEntryId().getValue() : null;
      writeOperation.apply(handleUnreadableFile(e, entryId));
      // The error is written in every case; only the choice to go on depends on the flag.
      return mContinueAfterException;
    }
  }
}
