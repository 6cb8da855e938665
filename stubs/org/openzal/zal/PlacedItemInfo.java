/*
 * Stand-in for the host mail server's ZAL layer: PlacedItemInfo, an ItemInfo with the folder that
 * holds the item.
 */
package org.openzal.zal;

public class PlacedItemInfo extends ItemInfo
{
  public final int folderId;

  public PlacedItemInfo(int itemId, int sequence, long date, int folderId)
  {
    super(itemId, sequence, date);
    this.folderId = folderId;
  }

  public PlacedItemInfo(int folderId, int itemId, int sequence, long date)
  {
    this(itemId, sequence, date, folderId);
  }
}
