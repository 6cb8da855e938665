package com.jalretia.modules.backup.v2;

/**
 * Dispatch on the kind of a BackupItemId: BackupItemId.interpret calls the method matching its
 * own kind.
 */
public interface BackupItemInterpreter<T>
{
  T interpret(BackupZimbraItemId zimbraItemId);

  T interpret(BackupDriveItemId driveItemId);

  T interpret(BackupChatItemId chatItemId);

  T interpret(BackupAccountItemId backupAccountItemId);
}
