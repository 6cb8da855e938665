/*
 * Stand-in for the host mail server's ZAL layer: Folder, a folder item. Its default view, url,
 * attributes and sync switch are in the item's metadata; its permissions and retention policy are
 * kept in memory.
 */
package org.openzal.zal;

public class Folder extends Item
{
  static final byte ATTR_HIDDEN = 0x04;

  static final String META_ATTRIBUTES = "a";

  public Folder(Item item)
  {
    super(item);
  }

  Folder(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public Acl getACL()
  {
    return mData.mAcl;
  }

  public byte getAttributes()
  {
    return (byte) mData.mMeta.getLong(META_ATTRIBUTES, 0);
  }

  public byte getDefaultView()
  {
    return (byte) mData.mMeta.getLong(META_VIEW, -1);
  }

  public String getUrl()
  {
    return mData.mMeta.get(META_URL);
  }

  public RetentionPolicy getRetentionPolicy()
  {
    return mData.mRetentionPolicy == null ? new RetentionPolicy() : mData.mRetentionPolicy;
  }

  public boolean isActiveSyncDisabled()
  {
    return mData.mMeta.getLong(META_SYNC_OFF, 0) != 0;
  }

  public boolean isHidden()
  {
    return (getAttributes() & ATTR_HIDDEN) != 0;
  }

  public boolean isRoot()
  {
    return mData.mId == Mailbox.ID_FOLDER_ROOT || mData.mId == Mailbox.ID_FOLDER_USER_ROOT;
  }

  public Folder getParent()
  {
    return mMailbox.getFolderById(null, mData.mFolderId);
  }
}
