/*
 * Rewrites a visited account's metadata with the deleted flag of its last state set or cleared as
 * chosen through setLastStateDeleted before the visit, then overwrites the account in the store
 * with all dates and waits for the write. An account with no states is left as it is.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountImpl;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.util.List;

/**
 * Rewrites the visited account, with every state read, with its last state marked deleted or not as
 * set before the visit.
 */
public class FixAccountMetadataVisitor extends BackupAccountVisitor
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private       boolean             mLastStateDeleted;

  public FixAccountMetadataVisitor(BackupStoreAccessor backupStoreAccessor)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mLastStateDeleted = false;
  }

  public void setLastStateDeleted(boolean lastStateDeleted)
  {
    mLastStateDeleted = lastStateDeleted;
  }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    List<MetadataState> states = entry.getMetadata().getStates();
    if (states.isEmpty())
    {
      return;
    }
    MetadataState last = states.get(states.size() - 1);
    if (mLastStateDeleted)
    {
      last.getContainer().putBoolean(MetadataState.IS_DELETED, true);
    }
    else
    {
      // Clearing removes the key rather than writing false.
      last.getContainer().remove(MetadataState.IS_DELETED);
    }
    // Writes the whole metadata, every state included, with the last state changed in place above.
    mBackupStoreAccessor.overwriteBackupAccount(new BackupAccountImpl(entry.getId(), entry.getMetadata(), new AllDatesSelector())).syncAndGet();
  }
}
