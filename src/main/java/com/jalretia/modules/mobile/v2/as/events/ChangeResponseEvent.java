/*
 * Reports the outcome of changing an item: a required server id and status, and an item type that
 * may be absent. Built in code or by Jackson from JSON, then written by handing itself to the
 * matching Encoder overload.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import javax.annotation.Nonnull;

public class ChangeResponseEvent implements Event {

  private final String          mServerId;
  private final Optional<ItemType> mItemType;
  private final SyncStatus mStatus;


  @JsonCreator
  public ChangeResponseEvent(final @JsonProperty("serverId") @Nonnull String serverId,
                             final @JsonProperty("itemType") Optional<ItemType> classType,
                             final @JsonProperty("status") @Nonnull SyncStatus status ) {
    mServerId = serverId;
    mItemType = classType;
    mStatus = status;
  }

  public String getServerId() {
    return mServerId;
  }

  /**
   * Returns the stored wrapper, which may be empty when no item type was given.
   */
  public Optional<ItemType> getItemType() {
    return mItemType;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  /**
   * Resolved against the type ChangeResponseEvent so the change-response Encoder method writes it.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
