/*
 * Stand-in for the host mail server's ZAL layer: PlacedItemInfo, an ItemInfo of an item in a folder
 * (the folder is given to it but not kept, as nothing reads it).
 */
package org.openzal.zal;

public class PlacedItemInfo extends ItemInfo
{
  public PlacedItemInfo(int itemId, int sequence, long date, int folderId)
  {
    super(itemId, sequence, date);
  }

  public PlacedItemInfo(int folderId, int itemId, int sequence, long date)
  {
    this(itemId, sequence, date, folderId);
  }
}
