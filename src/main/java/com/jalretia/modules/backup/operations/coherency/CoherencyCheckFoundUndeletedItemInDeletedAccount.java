/*
 * Unchecked exception for an item found undeleted inside a deleted account. Equality and hash code
 * depend only on the item id, so the message is not compared.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupZimbraItemId;

public class CoherencyCheckFoundUndeletedItemInDeletedAccount
    extends RuntimeException
{
  private final BackupZimbraItemId mItemId;

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    CoherencyCheckFoundUndeletedItemInDeletedAccount that = (CoherencyCheckFoundUndeletedItemInDeletedAccount) o;

    if (mItemId != null ? !mItemId.equals(that.mItemId) : that.mItemId != null)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return mItemId != null ? mItemId.hashCode() : 0;
  }

  public CoherencyCheckFoundUndeletedItemInDeletedAccount(BackupZimbraItemId itemId)
  {
    // The message is built from the item's mailbox id and account id, so a null itemId throws
    // here.
    super(
        "Found undeleted item " + itemId.getMailboxId() + " in account " + itemId.getAccountId()
            .toString());
    mItemId = itemId;
  }
}
