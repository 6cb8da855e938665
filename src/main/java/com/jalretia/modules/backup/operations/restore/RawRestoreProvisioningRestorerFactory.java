package com.jalretia.modules.backup.operations.restore;

import com.jalretia.modules.backup.v2.BackupStoreAccessor;

import java.util.Set;

/**
 * Guice assisted factory: the store, the error receiver and the domains to restore are supplied
 * per call.
 */
public interface RawRestoreProvisioningRestorerFactory
{
  RawRestoreProvisioningRestorer create(
    BackupStoreAccessor backupStoreAccessor,
    RawRestoreExceptionReceiver rawRestoreExceptionReceiver,
    Set<String> domains
  );
}
