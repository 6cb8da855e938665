/*
 * Coherency-check failure for a backed-up item whose parent is absent from the backup. Both item
 * ids are kept for callers through the two getters. The constructor copies the item's and the
 * parent's mailbox ids into the "id" and "parentId" details, and the item's account id into
 * "account".
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.backup.v2.BackupZimbraItemId;

public class ParentNotFoundInBackupException extends CoherencyCheckException
{

  public BackupZimbraItemId getItemId()
  {
    return mItemId;
  }

  public BackupZimbraItemId getParentId()
  {
    return mParentId;
  }

  private final BackupZimbraItemId mItemId;
  private final BackupZimbraItemId mParentId;

  public ParentNotFoundInBackupException( Throwable exception, BackupZimbraItemId itemId, BackupZimbraItemId parentId )
  {
    super( ErrorCodes.PARENT_NOT_FOUND_IN_BACKUP );
    mItemId = itemId;
    mParentId = parentId;
    setDetail( "parentId", parentId.getMailboxId() );
    setDetail( "id", itemId.getMailboxId() );
    setDetail( "account", itemId.getAccountId().getId() );
  }
}
