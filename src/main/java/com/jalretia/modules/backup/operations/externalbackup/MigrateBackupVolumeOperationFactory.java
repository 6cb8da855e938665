/*
 * Guice assisted-inject factory for the migration operation: callers pass per-run values, and
 * Guice injects the remaining constructor dependencies.
 */
package com.jalretia.modules.backup.operations.externalbackup;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.vfs.ZxVFS;

import java.util.Set;

public interface MigrateBackupVolumeOperationFactory
{
  MigrateBackupVolumeOperation create(
    @Assisted( "origin" ) String origin,
    @Assisted( "requesterAddress" ) String requesterAddress,
    @Assisted( "notificationMails" ) Set<String> notificationMails,
    @Assisted( "threads" ) int threads,
    @Assisted( "previousBlobsVolume" ) ZxVFS previousBlobsVolume,
    @Assisted( "newBlobsVolume" ) ZxVFS newBlobsVolume,
    @Assisted( "newBlobsVolumeStoreDescriptor" ) Container newBlobsVolumeStoreDescriptor,
    @Assisted( "backupVolumeDecommission" ) boolean backupVolumeDecommission );
}
