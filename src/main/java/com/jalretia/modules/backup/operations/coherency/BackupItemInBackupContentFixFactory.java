/*
 * Declares a factory that builds BackupItemInBackupContentFix instances from a read-only store
 * accessor, the running operation's info and a writable store accessor.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;

public interface BackupItemInBackupContentFixFactory
{
  BackupItemInBackupContentFix create(
      final BackupStoreReadOnlyAccessor backupStoreReadOnlyAccessor,
      final OperationInfo operationInfo,
      final BackupStoreAccessor backupStoreAccessor);
}
