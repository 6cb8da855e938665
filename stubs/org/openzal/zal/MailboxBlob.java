/*
 * Stand-in for the host mail server's ZAL layer: MailboxBlob, the blob of one revision of an item
 * (its id and the content sequence of the revision) on a volume.
 */
package org.openzal.zal;

public class MailboxBlob extends Blob
{
  private final Mailbox             mMailbox;
  private final Item.UnderlyingData mData;

  protected MailboxBlob()
  {
    this(null, null);
  }

  MailboxBlob(Mailbox mailbox, Item.UnderlyingData data)
  {
    mMailbox = mailbox;
    mData = data;
  }

  public Blob getLocalBlob()
  {
    return new ZalBlob(mMailbox.blobFile(mData), mData.mLocator, mData.mDigest, mData.mSize);
  }

  /**
   * The file of its local blob.
   */
  @Override
  public java.io.File getFile()
  {
    return getLocalBlob().getFile();
  }

  public Mailbox getMailbox()
  {
    return mMailbox;
  }

  public int getItemId()
  {
    return mData.mId;
  }

  public int getRevision()
  {
    return mData.mModContent;
  }

  public String getVolumeId()
  {
    return mData.mLocator;
  }
}
