package com.jalretia.modules.mobile.v2.engine.itemprovider;

import org.openzal.zal.ItemInfo;

/**
 * An item's id, change sequence and date, with its type.
 */
public class ItemInfoWithType extends ItemInfo
{
  public final byte type;

  public ItemInfoWithType(int itemId, int sequence, long date, byte type)
  {
    super(itemId, sequence, date);
    this.type = type;
  }
}
