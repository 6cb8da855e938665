/*
 * Stand-in for the host mail server's ZAL layer: Comment, a comment on an item; its text is the
 * subject.
 */
package org.openzal.zal;

public class Comment extends Item
{
  Comment(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public String getText()
  {
    return mData.mSubject;
  }

  public String getCreatorAccountId()
  {
    return mData.mMeta.get(META_CREATOR);
  }
}
