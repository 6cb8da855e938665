/*
 * Stand-in for the host mail server's ZAL layer: Tag, a user tag (positive id) or a flag (negative
 * id, see Flag).
 */
package org.openzal.zal;

public class Tag extends Item
{
  Tag(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public boolean isListed()
  {
    return mData.mMeta.getLong(META_LISTED, 0) != 0;
  }

  /**
   * The tag's own metadata, encoded.
   */
  public String encodeSubmetadataForItemType()
  {
    return mData.mMeta.toString();
  }
}
