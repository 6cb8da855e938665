/*
 * Describes a blob rebuilt from a file path; it is never in the dumpster. Equality and hash cover
 * volume id, mailbox data and item data, so the same blob found twice compares equal.
 */
package com.jalretia.modules.powerstore;

import java.util.Objects;

import org.openzal.zal.MailboxData;

public final class BlobInfoFromPath extends AbstractBlobInfo
{
  public BlobInfoFromPath(MailboxData mboxData, ItemData itemData, StoreAccessor accessor)
  {
    super(mboxData, itemData, accessor);
  }

  @Override
  public boolean isDumpster()
  {
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;

    if (!(o instanceof BlobInfoFromPath)) return false;

    BlobInfoFromPath that = (BlobInfoFromPath) o;

    // Size and digest are left out, so two instances that differ only in computed size or digest
    // are still equal.
    return getStoreId().equals(that.getStoreId())
            && mItemData.equals(that.mItemData)
            && mMailboxData.equals(that.mMailboxData);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(getStoreId(), mMailboxData, mItemData);
  }
}
