/*
 * Handles backup store exceptions by moving an orphaned blob reported by a coherency check out of
 * the backup through LegacyBackupStoreSaveCorruptedFiles.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.operations.coherency.CoherencyCheckFoundOrphanedContent;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;

import java.util.function.Function;

public class OrphanedBlobHandler implements BackupStoreExceptionHandler
{
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;

  public OrphanedBlobHandler(LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles)
  {
    mSaveCorruptedFiles = saveCorruptedFiles;
  }

  @Override
  public boolean _handleException(Throwable throwable, final Function<Throwable, Boolean> adder) throws Throwable
  {
    // Rethrowing dispatches on type. Only CoherencyCheckFoundOrphanedContent is logged and
    // handled, with the move awaited before returning true. Any other throwable propagates to the
    // caller.
    try {
      throw throwable;
    } catch (CoherencyCheckFoundOrphanedContent e) {
      ZELog.backup.info("Moving orphaned blob " + e.getDigest() + " out of backup");
      mSaveCorruptedFiles.moveOrphanedBlob(e.getDigestPath()).syncAndGet();
      return true;
    }
  }
}
