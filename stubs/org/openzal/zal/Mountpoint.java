/*
 * Stand-in for the host mail server's ZAL layer: Mountpoint, a folder item that points at a folder
 * of another account.
 */
package org.openzal.zal;

public class Mountpoint extends Folder
{
  Mountpoint(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public String getOwnerId()
  {
    return mData.mMeta.get(META_OWNER);
  }

  public int getRemoteId()
  {
    return (int) mData.mMeta.getLong(META_REMOTE_ID, -1);
  }

  public String getRemoteUuid()
  {
    return mData.mMeta.get(META_REMOTE_UUID);
  }
}
