/*
 * Reports an item count estimate for one collection together with a status. The Jackson
 * constructor takes the count from JSON, while the two-argument constructor fixes it at 0. Written
 * by passing itself to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.ItemEstimateStatus;

import java.io.IOException;

public class CollectionEstimateEvent implements Event {

  private final ItemEstimateStatus mStatus;
  private final String mCollectionId;
  /**
   * A primitive int, so it is never null; when no estimate is supplied it is 0.
   */
  private final int mEstimate;

  public String getCollectionId() {
    return mCollectionId;
  }

  public int getEstimate() {
    return mEstimate;
  }

  public ItemEstimateStatus getStatus() {
    return mStatus;
  }

  /**
   * Sets the estimate to 0, so getEstimate cannot tell a reply built here from one that reported a
   * real count of 0.
   */
  public CollectionEstimateEvent(ItemEstimateStatus status, String collectionId) {
    mStatus = status;
    mCollectionId = collectionId;
    mEstimate = 0;
  }

  /**
   * Used by Jackson with the keys "status", "collectionId" and "estimate"; the status and id are
   * stored unchecked.
   */
  @JsonCreator
  public CollectionEstimateEvent(final @JsonProperty("status") ItemEstimateStatus status,
                                 final @JsonProperty("collectionId") String collectionId,
                                 final @JsonProperty("estimate") int estimate) {
    mStatus = status;
    mCollectionId = collectionId;
    mEstimate = estimate;
  }

  /**
   * Selects the Encoder overload for CollectionEstimateEvent from the type of this.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
