/*
 * Holds one folder named in a Ping request as an id string plus an item type. RequestParser builds
 * it, or Jackson builds it from JSON through the creator. equals and hashCode use both values, so
 * it can serve as a set element or map key.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Objects;

/**
 * A folder named in a Ping request: its id and class.
 */
public class FolderInfo
{
  /**
   * Kept as the received text; toItemId converts it on each call rather than at construction.
   */
  private final String   mItemId;
  private final ItemType mType;

  @JsonCreator
  public FolderInfo(
    @JsonProperty("itemId") String itemId,
    @JsonProperty("type") ItemType type
  )
  {
    mItemId = itemId;
    mType = type;
  }

  public String getItemId()
  {
    return mItemId;
  }

  public ItemType getType()
  {
    return mType;
  }

  public ItemId toItemId()
  {
    return ItemId.fromString(mItemId);
  }

  @Override
  public boolean equals(Object o)
  {
    // The id is compared null-safely and the type by reference; hashCode hashes the same two
    // values, so the two methods stay consistent.
    return o instanceof FolderInfo && Objects.equals(mItemId, ((FolderInfo) o).mItemId)
      && mType == ((FolderInfo) o).mType;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mItemId, mType);
  }
}
