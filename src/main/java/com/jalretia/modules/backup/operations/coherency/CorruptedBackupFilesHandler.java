/*
 * Extends the backup store exception handler with the totals of a repair pass: how many files were
 * handled, how many bytes were written, and which new digests appeared.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;

import java.util.Set;

public interface CorruptedBackupFilesHandler extends BackupStoreExceptionHandler
{

  /**
   * These folder names are appended to the store path when the notification tells the user where
   * corrupted metadata and orphaned BLOBs were moved.
   */
  String CORRUPTED_METADATA = "corruptedMetadata";
  String ORPHANED_BLOBS     = "orphanedBlobs";

  int getCountHandledFiles();

  long getWrittenSize();

  Set<String> getNewDigests();
}
