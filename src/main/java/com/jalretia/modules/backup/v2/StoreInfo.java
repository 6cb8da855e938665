package com.jalretia.modules.backup.v2;

import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.VfsError;

/**
 * The state of a store's location: whether it can be used for a backup.
 */
public interface StoreInfo
{
  Future<Boolean, VfsError> exists();

  Future<Boolean, VfsError> isReadable();

  Future<Boolean, VfsError> isValid();

  Future<Boolean, VfsError> isEmpty();

  Future<Boolean, VfsError> isWritable();

  Future<Boolean, VfsError> isLockOk();

  Future<Boolean, VfsError> isCaseSensitive();
}
