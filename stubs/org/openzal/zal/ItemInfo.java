/*
 * Stand-in for the host mail server's ZAL layer: ItemInfo, an item's id, change sequence and date
 * (milliseconds).
 */
package org.openzal.zal;

public class ItemInfo
{
  public final int  itemId;
  public final int  sequence;
  public final long date;

  public ItemInfo(int itemId, int sequence, long date)
  {
    this.itemId = itemId;
    this.sequence = sequence;
    this.date = date;
  }
}
