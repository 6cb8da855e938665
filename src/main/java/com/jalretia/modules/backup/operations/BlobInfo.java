/*
 * Holds the location and identity of one stored blob: its mailbox, its item with revision, its
 * volume, its size and its digest. All values are fixed at construction. getBlobPath combines the
 * volume id with the mailbox and item to find the file through a StoreAccessorProvider.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.vfs.File;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZimbraItemData;

import org.openzal.zal.MailboxData;
import org.openzal.zal.exceptions.ZimbraException;

public class BlobInfo
{
  /**
   * These fields are final and have no setters, so a BlobInfo never changes after it is built.
   */
  private final MailboxData mMailboxData;
  private final ItemData mItemData;
  private final long mSize;
  private final String mVolumeId;
  private final String mBlobDigest;

  public MailboxData getMailboxData() {
    return mMailboxData;
  }

  public ItemData getItemData() {
    return mItemData;
  }

  public int getRevision() {
    // The revision is read from the item data rather than a separate field, so both constructors
    // report the revision they were given.
    return mItemData.getRevision();
  }

  public String getVolumeId() {
    return mVolumeId;
  }

  public String getBlobDigest() {
    return mBlobDigest;
  }

  public long getSize() {
    return mSize;
  }

  public File getBlobPath(StoreAccessorProvider storeAccessorProvider) throws ZimbraException {
    // The volume id selects the store accessor, and the mailbox and item data then pick the file
    // within it.
    return storeAccessorProvider.get(mVolumeId).getVfsFile(mMailboxData, mItemData);
  }

  public BlobInfo(
      MailboxData mailboxData,
      int itemId,
      int revision,
      String volumeId,
      long size,
      String blobDigest
  ) {
    mMailboxData = mailboxData;
    mSize = size;
    // The item id and revision are wrapped into a ZimbraItemData here, so both constructors give
    // the same kind of state.
    mItemData = new ZimbraItemData(itemId, revision);
    mVolumeId = volumeId;
    mBlobDigest = blobDigest;
  }

  public BlobInfo(
      MailboxData mailboxData,
      ItemData itemData,
      String volumeId,
      long size,
      String blobDigest
  ) {
    mMailboxData = mailboxData;
    mItemData = itemData;
    mSize = size;
    mVolumeId = volumeId;
    mBlobDigest = blobDigest;
  }


}
