/*
 * Stand-in for the host mail server's ZAL layer: Link, an item that points at an item of another
 * account.
 */
package org.openzal.zal;

public class Link extends Item
{
  Link(Mailbox mailbox, UnderlyingData data)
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
}
