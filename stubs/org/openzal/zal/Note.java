/*
 * Stand-in for the host mail server's ZAL layer: Note, a sticky note; its text is the subject.
 */
package org.openzal.zal;

public class Note extends Item
{
  Note(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public String getText()
  {
    return mData.mSubject;
  }

  public String getBounds()
  {
    return mData.mMeta.get(META_BOUNDS);
  }

  public String getSender()
  {
    return mData.mSender;
  }
}
