/*
 * Marks or unmarks the newest metadata state of each visited item as deleted and then rewrites the
 * item in the store, waiting for the write. The choice comes from a flag that the caller sets
 * beforehand and that persists across visits until it is set again. Items with no states are left
 * untouched and are not rewritten.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemImpl;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.util.List;

/**
 * Rewrites the visited item, with every state read, with its last state marked deleted or not as
 * set before the visit.
 */
public class FixItemMetadataVisitor extends BackupItemVisitor
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  /**
   * Starts false, so unless the setter is called, the last state loses its deleted mark.
   */
  private       boolean             mLastStateDeleted;

  public FixItemMetadataVisitor(BackupStoreAccessor backupStoreAccessor)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mLastStateDeleted = false;
  }

  public void setLastStateDeleted(boolean lastStateDeleted)
  {
    mLastStateDeleted = lastStateDeleted;
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    List<MetadataState> states = entry.getMetadata().getStates();
    if (states.isEmpty())
    {
      return;
    }
    // This is the state at the end of the list as it comes back from the metadata; this visitor
    // does not sort the list.
    MetadataState last = states.get(states.size() - 1);
    if (mLastStateDeleted)
    {
      last.getContainer().putBoolean(MetadataState.IS_DELETED, true);
    }
    else
    {
      // Removes the key instead of writing false, so an undeleted state carries no deleted entry
      // at all.
      last.getContainer().remove(MetadataState.IS_DELETED);
    }
    // syncAndGet blocks until the overwrite finishes, so a failed write surfaces as an exception
    // thrown from _visit.
    mBackupStoreAccessor.overwriteBackupItem(new BackupItemImpl(entry.getId(), entry.getMetadata())).syncAndGet();
  }
}
