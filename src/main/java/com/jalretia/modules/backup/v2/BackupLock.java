package com.jalretia.modules.backup.v2;

/**
 * A held lock on an object of a store; unlock releases it.
 */
public interface BackupLock
{
  void unlock();
}
