/*
 * Applies the generic object check to a backup item under the label "item", passing whether its
 * account is deleted as the deleted-check flag.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;

public class CoherencyCheckBackupItemValidateZimbraVisitor extends CoherencyCheckBackupObjectValidateZimbraVisitor<BackupItem>
{
  public CoherencyCheckBackupItemValidateZimbraVisitor(
    BackupItem backupEntry,
    boolean accountDeleted
  )
  {
    super(backupEntry, "item", accountDeleted);
  }

  @Override
  public void _visit(
    BackupItem entry,
    ContentAccessorFactory contentAccessorFactory,
    ReadInfo readInfo
  ) throws Exception
  {
    // The whole check runs only when the account is not deleted, and then the flag is false. So
    // for items the base class's deleted-versus-live check never fires, and only the metadata
    // comparison can.
    if(!mCheckDeleted)
    {
      super._visit(entry, contentAccessorFactory, readInfo);
    }
  }

}
