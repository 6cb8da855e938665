/*
 * Reports the result of deleting a collection as a sync key and a status, built from JSON by
 * Jackson or from a status alone, and written through the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class CollectionDeleteEvent implements Event {

  private final String mSyncKey;
  private final CollectionsSyncStatus mStatus;

  /**
   * JSON key "syncKey" maps to the parameter synckey; values are stored unchecked, so an absent
   * key leaves null.
   */
  @JsonCreator
  public CollectionDeleteEvent(final @JsonProperty("syncKey") String synckey,
                               final @JsonProperty("status") CollectionsSyncStatus status) {
    mSyncKey = synckey;
    mStatus = status;
  }

  /**
   * Status-only form: the sync key becomes an empty string, so getSyncKey returns a non-null value
   * on this path.
   */
  public CollectionDeleteEvent(CollectionsSyncStatus status) {
    mStatus = status;
    mSyncKey = "";
  }

  public String getSyncKey() {
    return mSyncKey;
  }
  public CollectionsSyncStatus getStatus() {
    return mStatus;
  }

  /**
   * Routes to the Encoder method for CollectionDeleteEvent.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
