package com.jalretia.modules.backup.v2;

/**
 * Lock of a store that needs none.
 */
public class BackupLockStub implements BackupLock
{
  @Override
  public void unlock()
  {
  }
}
