/*
 * Validates a backup account against its live counterpart using the generic object check, labelled
 * "account" and always with deleted-state checking on.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupAccount;

public class CoherencyCheckBackupAccountValidateZimbraVisitor extends CoherencyCheckBackupObjectValidateZimbraVisitor<BackupAccount>
{
  public CoherencyCheckBackupAccountValidateZimbraVisitor(
    BackupAccount backupEntry
  )
  {
    super(backupEntry, "account", true);
  }
}
