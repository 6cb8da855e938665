/*
 * Base class for interpreters that handle only some kinds of id. A subclass overrides the
 * overloads it supports. Any other id reaches a default here, which throws
 * UnsupportedOperationException naming that id.
 */
package com.jalretia.modules.backup.v2;

/**
 * An interpreter for callers that handle only some kinds of id: the others are refused.
 */
public abstract class DefaultBackupItemInterpreter<T> implements BackupItemInterpreter<T>
{
  @Override
  public T interpret(BackupZimbraItemId zimbraItemId)
  {
    throw new UnsupportedOperationException("Unexpected id " + zimbraItemId);
  }

  @Override
  public T interpret(BackupDriveItemId driveItemId)
  {
    throw new UnsupportedOperationException("Unexpected id " + driveItemId);
  }

  @Override
  public T interpret(BackupChatItemId chatItemId)
  {
    throw new UnsupportedOperationException("Unexpected id " + chatItemId);
  }

  @Override
  public T interpret(BackupAccountItemId backupAccountItemId)
  {
    throw new UnsupportedOperationException("Unexpected id " + backupAccountItemId);
  }
}
