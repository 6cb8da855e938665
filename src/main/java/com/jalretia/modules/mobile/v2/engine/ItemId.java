package com.jalretia.modules.mobile.v2.engine;

import java.util.Objects;

/**
 * The id of an item or folder as the device knows it. A local item is its id in the mailbox
 * ("257"); an item reached through a mount point is the id in the owner's mailbox paired with the
 * local mount point ("12-300").
 */
public class ItemId
{
  private static final int NO_MOUNTPOINT = -1;

  private final int mMountpointId;
  private final int mItemId;

  public ItemId(int itemId)
  {
    mMountpointId = NO_MOUNTPOINT;
    mItemId = itemId;
  }

  public ItemId(int mountpointId, int itemId)
  {
    mMountpointId = mountpointId;
    mItemId = itemId;
  }

  /**
   * Parses "257" or "12-300"; anything else throws IllegalArgumentException.
   */
  public static ItemId fromString(String id)
  {
    if (id == null)
    {
      throw new IllegalArgumentException("Invalid item id null");
    }
    String value = id.trim();
    int separator = value.indexOf('-', 1);
    try
    {
      if (separator < 0)
      {
        return new ItemId(Integer.parseInt(value));
      }
      return new ItemId(Integer.parseInt(value.substring(0, separator)), Integer.parseInt(value.substring(separator + 1)));
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("Invalid item id " + id, e);
    }
  }

  public boolean hasMountpoint()
  {
    return mMountpointId != NO_MOUNTPOINT;
  }

  public int getMountpointId()
  {
    return mMountpointId;
  }

  public int getItemId()
  {
    return mItemId;
  }

  /**
   * The id of an item inside this folder: beside the same mount point, when there is one.
   */
  public ItemId subItemId(int itemId)
  {
    return hasMountpoint() ? new ItemId(mMountpointId, itemId) : new ItemId(itemId);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ItemId))
    {
      return false;
    }
    ItemId that = (ItemId) o;
    return mMountpointId == that.mMountpointId && mItemId == that.mItemId;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mMountpointId, mItemId);
  }

  @Override
  public String toString()
  {
    return hasMountpoint() ? mMountpointId + "-" + mItemId : String.valueOf(mItemId);
  }
}
