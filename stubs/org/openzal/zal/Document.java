/*
 * Stand-in for the host mail server's ZAL layer: Document, a file item (also a wiki page). Each
 * change of content is a new version; the older versions are kept as revisions.
 */
package org.openzal.zal;

public class Document extends Item
{
  Document(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public String getContentType()
  {
    return mData.mMeta.get(META_TYPE);
  }

  public String getCreator()
  {
    return mData.mMeta.get(META_CREATOR);
  }

  public String getDescription()
  {
    return mData.mMeta.get(META_DESCRIPTION);
  }

  public boolean isDescriptionEnabled()
  {
    return mData.mMeta.getLong(META_DESC_ON, 1) != 0;
  }
}
