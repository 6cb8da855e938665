/*
 * Reports the result of creating a collection: a key, a status and a server id. The Jackson
 * constructor sets all three from JSON, while the status-only constructor fills the key and server
 * id with empty strings. Written by handing itself to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class CollectionCreateEvent implements Event {

  private final String mKey;
  private final CollectionsSyncStatus mStatus;
  private final String mServerId;

  /**
   * The JSON key "key" feeds collectionKey; with default Jackson settings a missing key or server
   * id is stored as null, unlike the status-only path.
   */
  @JsonCreator
  public CollectionCreateEvent(final @JsonProperty("key") String collectionKey,
                               final @JsonProperty("status") CollectionsSyncStatus status,
                               final @JsonProperty("serverId") String serverId) {
    mKey = collectionKey;
    mStatus = status;
    mServerId = serverId;
  }

  /**
   * Sets key and server id to empty strings rather than null, so getKey and getServerId never
   * return null for instances built here.
   */
  public CollectionCreateEvent(CollectionsSyncStatus status) {
    mKey = "";
    mServerId = "";
    mStatus = status;
  }

  public String getKey() {
    return mKey;
  }

  public CollectionsSyncStatus getStatus() {
    return mStatus;
  }

  public String getServerId() {
    return mServerId;
  }

  /**
   * The Encoder overload for CollectionCreateEvent is chosen from the static type of this.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
