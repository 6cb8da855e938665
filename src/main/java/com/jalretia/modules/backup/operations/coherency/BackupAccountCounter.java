/*
 * Counts accounts by asking the destination backup store accessor, given at construction, for its
 * local active accounts. An OperationBlockingError from that call passes straight through.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

/**
 * This class counts the local active accounts in the provided
 * {@code BackupStoreAccessor}
 *
 */
public class BackupAccountCounter implements AccountCounter
{
  private final BackupStoreAccessor mDestinationAccessor;

  public BackupAccountCounter(
      BackupStoreAccessor destinationAccessor
  )
  {
    mDestinationAccessor = destinationAccessor;
  }

  @Override
  public int count() throws OperationBlockingError
  {
    return mDestinationAccessor.countLocalActiveAccounts();
  }
}
