/*
 * Answers StoreInfo queries for a legacy backup store through its read-only view. exists,
 * isReadable and isWritable return the root directory's own futures. The other queries run one
 * check at once and return a promise already completed with true when the check passes and false
 * when it throws OperationBlockingError; any other exception from check reaches the caller.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Error.OperationBlockingError;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.StoreInfo;

public class LegacyBackupStoreInfo implements StoreInfo {

  private final LegacyBackupStoreReadOnly mLegacyBackupStoreReadOnly;

  public LegacyBackupStoreInfo(LegacyBackupStoreReadOnly legacyBackupStoreReadOnly) {
    mLegacyBackupStoreReadOnly = legacyBackupStoreReadOnly;
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    return mLegacyBackupStoreReadOnly.getRoot().exists();
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    return mLegacyBackupStoreReadOnly.getRoot().isReadable();
  }

  @Override
  public Future<Boolean, VfsError> isValid() {
    // The promise is completed with success before it is returned, so callers never wait on it.
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    try {
      // Any OperationBlockingError from the CONSISTENCY check, whatever its subtype, maps to
      // false.
      mLegacyBackupStoreReadOnly.check(CheckType.CONSISTENCY);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isEmpty() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    try {
      // True only when the EMPTY check passes.
      mLegacyBackupStoreReadOnly.check(CheckType.EMPTY);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWritable() {
    return mLegacyBackupStoreReadOnly.getRoot().isWriteable();
  }

  @Override
  public Future<Boolean, VfsError> isLockOk() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    try {
      // True only when the LOCK check passes.
      mLegacyBackupStoreReadOnly.check(CheckType.LOCK);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }

    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isCaseSensitive() {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    try {
      // True only when the CASE_SENSITIVE check passes.
      mLegacyBackupStoreReadOnly.check(CheckType.CASE_SENSITIVE);
      promise.setSuccess(true);
    } catch (OperationBlockingError operationBlockingError) {
      promise.setSuccess(false);
    }

    return promise;
  }
}
