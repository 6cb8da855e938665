/*
 * Declares the writing half of a backup store on top of the read-only accessor: account, item,
 * digest, statistics, server-config and mailbox-index writes, plus purge, delete and remove
 * operations. Writes and purges return a Future that completes with a WriteInfo or fails with a
 * VfsError. remove completes with Null and initialize with a Boolean, while the two can-write
 * checks answer synchronously.
 */
package com.jalretia.modules.backup.v2;

import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;

import com.tordara.jalretia.lib.WriteInfo;

import org.openzal.zal.ZimbraId;

public interface BackupStoreAccessor extends BackupStoreReadOnlyAccessor
{
  Future<WriteInfo, VfsError> writeBackupAccount(BackupAccount backupAccount);

  Future<WriteInfo, VfsError> overwriteBackupAccount(BackupAccount backupAccount);

  Future<WriteInfo, VfsError> writeBackupAccountIgnoreSequence(BackupAccount backupAccount);

  Future<WriteInfo, VfsError> writeBackupItem(BackupItem backupItem);

  Future<WriteInfo, VfsError> overwriteBackupItem(BackupItem backupItem);

  /**
   * The only write declared to throw a checked exception, so callers must handle Exception before
   * they even get the future.
   */
  Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor) throws Exception;

  Future<WriteInfo, VfsError> purgeBackupAccount(ZimbraId accountId);

  Future<WriteInfo, VfsError> purgeBackupItem(BackupItemId backupItemId);

  Future<WriteInfo, VfsError> purgeDigest(String digest);

  Future<WriteInfo, VfsError> purgeServerConfiguration(String name);

  Future<WriteInfo, VfsError> writeScanStatistics(ScanStatistics statistics);

  Future<WriteInfo, VfsError> writePurgeStatistics(PurgeStatistics statistics);

  Future<WriteInfo, VfsError> writeAccountScanStatistics(ZimbraId accountId, ScanAccountStatistics statistics);

  Future<WriteInfo, VfsError> writeServerConfig(long clock, ServerConfig serverConfig);

  Future<WriteInfo, VfsError> writeMailboxIndex(ZimbraId id, Directory directoryIndex);

  boolean canWriteServerConfig();

  boolean canWriteStatistics();

  Future<WriteInfo, VfsError> delete(BackupItemId backupItemId);

  Future<Boolean, VfsError> initialize();

  Future<Null, VfsError> remove(BackupItemId backupItemId);
}
