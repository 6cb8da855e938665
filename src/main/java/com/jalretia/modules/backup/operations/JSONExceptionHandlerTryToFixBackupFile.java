package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.TryToFixBackupFileException;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Like JSONExceptionHandler, but the unreadable metadata file of an item is also removed from the
 * store, so that the next scan writes the item again from the mail store.
 */
public class JSONExceptionHandlerTryToFixBackupFile extends JSONExceptionHandler
{
  @Inject
  public JSONExceptionHandlerTryToFixBackupFile(@Assisted BackupStoreAccessor backupStoreAccessor)
  {
    super(backupStoreAccessor);
  }

  @Override
  public JSONExceptionHandlerTryToFixBackupFile setContinueAfterException(boolean continueAfterException)
  {
    super.setContinueAfterException(continueAfterException);
    return this;
  }

  @Override
  protected Throwable handleUnreadableFile(UnableToReadBackupFileError error, BackupItemId entryId)
  {
    if (entryId != null)
    {
      try
      {
        mBackupStoreAccessor.remove(entryId).syncAndGet();
        ZELog.backup.info("Removed unreadable metadata of " + entryId + ", it will be written again by the next scan");
      }
      catch (Exception e)
      {
        ZELog.backup.warn(ZEUtils.exceptionToString(e));
      }
    }
    return new TryToFixBackupFileException(toCorruptedFile(error));
  }
}
