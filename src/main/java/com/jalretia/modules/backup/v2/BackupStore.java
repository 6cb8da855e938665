/*
 * Adds writing to a read-only store. Each change is asynchronous: it returns a Future that
 * completes with a WriteInfo or fails with a VfsError, while initialize and the remove methods
 * complete with their own result types. Accounts are addressed by ZimbraId, items by BackupItemId,
 * containers by BackupContainerId and blob content by digest.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.WriteInfo;

import org.openzal.zal.ZimbraId;

/**
 * A backup store that can be written: metadata goes in by raw Metadata, see BackupStoreAccessor
 * for the typed view.
 */
public interface BackupStore extends BackupStoreReadOnly
{
  Future<WriteInfo, VfsError> writeAccount(Metadata metadata, ZimbraId accountId);

  Future<WriteInfo, VfsError> overwriteAccount(Metadata metadata, ZimbraId accountId);

  Future<WriteInfo, VfsError> writeMailboxIndex(Directory mailboxIndex, ZimbraId accountId);

  Future<WriteInfo, VfsError> writeItem(Metadata metadata, BackupItemId itemId);

  Future<WriteInfo, VfsError> overwriteItem(Metadata metadata, BackupItemId itemId);

  /**
   * The container id picks the slot: the type alone, the type with an account, or the type with a
   * date for server configurations.
   */
  Future<WriteInfo, VfsError> writeContainer(BackupContainerId containerId, Container container);

  /**
   * Digest content is written from a content accessor but purged by the digest string alone.
   */
  Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor);

  Future<WriteInfo, VfsError> delete(BackupItemId itemId);

  Future<WriteInfo, VfsError> delete(ZimbraId accountId);

  Future<WriteInfo, VfsError> purgeAccount(ZimbraId accountId);

  Future<WriteInfo, VfsError> purgeItem(BackupItemId itemId);

  Future<WriteInfo, VfsError> purgeDigest(String digest);

  Future<WriteInfo, VfsError> purgeContainer(BackupContainerId containerId, Container container);

  Future<WriteInfo, VfsError> purgeServerConfiguration(String name);

  boolean canWriteStatistics();

  boolean canWriteServerConfig();

  Future<Boolean, VfsError> initialize();

  Future<Null, VfsError> remove(BackupItemId itemId);

  Future<Null, VfsError> remove(ZimbraId accountId);
}
