/*
 * Compares a stored backup entry, fixed at construction, with each entry the visitor is given from
 * the live side. The generic type covers accounts and items. A deleted backup entry with a
 * non-deleted live entry raises an is-deleted error, but only when deleted checking is on. A
 * non-deleted backup entry needs a most recent state on the live entry, or an is-not-deleted error
 * follows. Otherwise both most recent states are reduced to comparable containers by an
 * interpreter chosen from the backup entry's ID type. A difference raises a metadata mismatch
 * error.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.operations.visitors.AbstractBackupVisitor;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupObject;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;

public class CoherencyCheckBackupObjectValidateZimbraVisitor<T extends BackupObject> extends AbstractBackupVisitor<T>
{
  private final T mBackupEntry;
  private final String mType;
  protected final boolean mCheckDeleted;

  public CoherencyCheckBackupObjectValidateZimbraVisitor(
    final T backupEntry,
    final String type
  )
  {
    // The two-argument form turns deleted checking off.
    this(backupEntry, type, false);
  }

  public CoherencyCheckBackupObjectValidateZimbraVisitor(
    final T backupEntry,
    final String type,
    final boolean checkDeleted
  )
  {
    mBackupEntry = backupEntry;
    mType = type;
    mCheckDeleted = checkDeleted;
  }

  @Override
  public void _visit(
    T entry,
    ContentAccessorFactory contentAccessorFactory,
    ReadInfo readInfo
  ) throws Exception
  {
    // When the backup entry is deleted, this is the only test; the metadata comparison below is
    // skipped entirely.
    if(mBackupEntry.isDeleted() && !entry.isDeleted() && mCheckDeleted)
    {
      throw new CoherencyCheckBackupObjectIsDeleted(this.mType, entry.getId());
    }

    if(!mBackupEntry.isDeleted())
    {
      Metadata zimbraMetadata = entry.getMetadata();
      DateSelector mostRecentDateSelector = new MostRecentDateSelector();

      // A live entry with no most recent state is treated as gone although the backup says it
      // exists.
      if(!zimbraMetadata.hasStateOn(mostRecentDateSelector))
      {
        throw new CoherencyCheckBackupObjectIsNotDeleted(mType, entry.getId());
      }

      Container lastBackupState = null;
      Metadata backupMetadata = mBackupEntry.getMetadata();

      // If the backup has no most recent state, lastBackupState stays null and the comparison
      // below is skipped, so only the live side's presence is checked.
      if(backupMetadata.hasStateOn(mostRecentDateSelector))
      {
        // Only the first state of the most recent selection is compared. The interpreter is picked
        // by the backup entry's ID type for both sides.
        lastBackupState = mBackupEntry.getId().interpret(new ContainerBackupItemInterpreter(
          backupMetadata
            .get(mostRecentDateSelector)
            .get(0)
        ));
      }

      Container zimbraState = mBackupEntry.getId().interpret(new ContainerBackupItemInterpreter(
        entry.getMetadata()
          .get(mostRecentDateSelector)
          .get(0)
      ));

      // Comparison uses Container equality on the stripped forms, so any field left after
      // stripping that differs is reported as a mismatch.
      if(lastBackupState != null && !lastBackupState.equals(zimbraState))
      {
        throw new CoherencyCheckBackupObjectZimbraMetadataException(mType, entry);
      }
    }
  }

  /**
   * Turns one selected metadata state into a stripped container. Zimbra and account IDs strip the
   * full state, drive IDs strip only its container, and chat IDs throw
   * UnsupportedOperationException.
   */
  private static class ContainerBackupItemInterpreter implements BackupItemInterpreter<Container>
  {
    private final MetadataState mSelectedMetadataState;

    public ContainerBackupItemInterpreter(
      MetadataState selectedMetadataState
    )
    {
      mSelectedMetadataState = selectedMetadataState;
    }

    @Override
    public Container interpret(BackupZimbraItemId zimbraItemId)
    {
      return ZEUtils.getStrippedMetadataForComparison(mSelectedMetadataState);
    }

    @Override
    public Container interpret(BackupDriveItemId driveItemId)
    {
      return ZEUtils.getStrippedDriveMetadataForComparison(mSelectedMetadataState.getContainer());
    }

    @Override
    public Container interpret(BackupChatItemId chatItemId)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public Container interpret(BackupAccountItemId backupAccountItemId)
    {
      return ZEUtils.getStrippedMetadataForComparison(mSelectedMetadataState);
    }
  }
}
