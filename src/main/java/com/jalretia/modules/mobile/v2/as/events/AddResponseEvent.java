/*
 * Reports the outcome of adding an item: a status that is always expected, plus a server id,
 * client id and item type that may each be absent and are therefore held in the library Optional
 * wrapper. Instances come from Jackson or direct construction and are written by passing
 * themselves to the Encoder overload for this class.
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

public class AddResponseEvent implements Event {

  private final Optional<String> mServerId;
  private final Optional<String> mClientId;
  private final Optional<ItemType>    mClassType;
  /**
   * The one field not wrapped in Optional, so readers of getStatus expect a value rather than an
   * empty wrapper.
   */
  private final SyncStatus           mStatus;



  @JsonCreator
  public AddResponseEvent(final @JsonProperty("serverId") Optional<String> serverId,
                          final @JsonProperty("clientId") Optional<String> clientId,
                          final @JsonProperty("classType") Optional<ItemType> classType,
                          final @Nonnull @JsonProperty("status") SyncStatus state ) {
    mServerId = serverId;
    mClientId = clientId;
    mClassType = classType;
    mStatus = state;
  }

  /**
   * Returns the stored wrapper itself, which may be empty, and callers must test for a value
   * before using it.
   */
  public Optional<String> getServerId() {
    return mServerId;
  }

  public Optional<String> getClientId() {
    return mClientId;
  }

  public Optional<ItemType> getClassType() {
    return mClassType;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  /**
   * Resolved against the type AddResponseEvent, so the Encoder method for add responses writes it.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
