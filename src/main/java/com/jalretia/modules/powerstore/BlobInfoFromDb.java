/*
 * Describes a blob loaded from database data, with the dumpster flag fixed at construction. It
 * also holds mutable extras for moving blobs: source and destination VfsMailboxBlob slots that
 * start null, and a list of further revisions of the same item. getMailboxBlob asks the accessor
 * for a mail item's blob, and isExpired compares the live item with this revision.
 */
package com.jalretia.modules.powerstore;

import java.util.LinkedList;

import org.openzal.zal.MailboxData;
import org.openzal.zal.exceptions.ZimbraException;

public class BlobInfoFromDb extends AbstractBlobInfo
{
  private final boolean mIsDumpster;
  /**
   * getRevisions returns this list itself, so callers that change it change this object's
   * revisions.
   */
  private LinkedList<BlobInfoFromDb> mRevisions = new LinkedList<>();
  private VfsMailboxBlob mSrcBlob = null;
  private VfsMailboxBlob mDestBlob = null;

  public BlobInfoFromDb(MailboxData mboxData, ItemData itemData, long size, String digest, boolean isDumpster, StoreAccessor accessor)
  {
    super(mboxData, itemData, size, digest, accessor);
    this.mIsDumpster = isDumpster;
  }

  public VfsMailboxBlob getSourceBlob()
  {
    return mSrcBlob;
  }

  public void setSourceBlob(VfsMailboxBlob srcBlob)
  {
    this.mSrcBlob = srcBlob;
  }

  public VfsMailboxBlob getDestinationBlob()
  {
    return mDestBlob;
  }

  public void setDestinationBlob(VfsMailboxBlob destBlob)
  {
    this.mDestBlob = destBlob;
  }

  public void addRevision(BlobInfoFromDb revision)
  {
    mRevisions.add(revision);
  }

  public LinkedList<BlobInfoFromDb> getRevisions()
  {
    return mRevisions;
  }

  public boolean hasRevisions()
  {
    return mRevisions.size() > 0;
  }

  /**
   * Only the Zimbra item variant is handled. Item id and revision go straight to the accessor.
   */
  public VfsMailboxBlob getMailboxBlob() throws ZimbraException
  {
    return mItemData.interpret(new ItemData.Interpreter<VfsMailboxBlob, ZimbraException>()
    {
      @Override
      public VfsMailboxBlob interpret(ZimbraItemData item) throws ZimbraException
      {
        return mAccessor.getMailboxBlob(mMailboxData, item.getId(), item.getRevision());
      }
    });
  }

  @Override
  public boolean isDumpster()
  {
    return mIsDumpster;
  }

  public boolean isExpired()
  {
    try {
      // The blob counts as expired when the item's saved sequence differs from this revision, for
      // example 7 against 5, or when the item lookup fails for any reason.
      return getMailItem().getSavedSequence() != getModContent();
    } catch (Exception e) {
      return true;
    }
  }

}
