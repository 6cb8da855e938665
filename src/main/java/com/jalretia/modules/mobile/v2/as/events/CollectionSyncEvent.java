/*
 * Describes the sync state of one collection: sync key, collection id, status and item type. It
 * overrides equals and hashCode over all four fields, so two instances with matching values
 * compare equal and hash alike, which lets them serve as set members or map keys. Built by Jackson
 * or in code and written through the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

public class CollectionSyncEvent implements Event {

  private final String mSyncKey;
  private final String mCollectionId;
  private final SyncStatus mCollectionStatus;
  private final ItemType mClassType;


  /**
   * Jackson binds "syncKey", "collectionId", "collectionStatus" and "classType"; fields are
   * independent, so assignment order has no effect.
   */
  @JsonCreator
  public CollectionSyncEvent(final @JsonProperty("syncKey") String syncKey,
                             final @JsonProperty("collectionId") String collectionId,
                             final @JsonProperty("collectionStatus") SyncStatus collectionStatus,
                             final @JsonProperty("classType")  ItemType classType) {
    mClassType = classType;
    mSyncKey = syncKey;
    mCollectionId = collectionId;
    mCollectionStatus = collectionStatus;
  }

  public String getSyncKey() {
    return mSyncKey;
  }

  public String getCollectionId() {
    return mCollectionId;
  }

  public SyncStatus getCollectionStatus() {
    return mCollectionStatus;
  }

  public ItemType getClassType() {
    return mClassType;
  }

  /**
   * Equality covers all four fields and requires the exact same runtime class, so an instance of a
   * subclass never equals a CollectionSyncEvent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CollectionSyncEvent that = (CollectionSyncEvent) o;

    // Class type and status are compared with ==, so they match only when both refer to the same
    // instance or both are null.
    if (mClassType != that.mClassType) return false;
    // Null-safe string comparison: two null ids match, a null and a non-null id do not.
    if (mCollectionId != null ? !mCollectionId.equals(that.mCollectionId) : that.mCollectionId != null)
      return false;
    if (mCollectionStatus != that.mCollectionStatus) return false;
    // The double negation returns true exactly when both sync keys are null or equal by value.
    return !(mSyncKey != null ? !mSyncKey.equals(that.mSyncKey) : that.mSyncKey != null);

  }

  @Override
  public int hashCode() {
    // Folds each field's hash with multiplier 31 and uses 0 for null, so equal objects always hash
    // alike; e.g. sync key "a" (hash 97) with the other three fields null gives 97, 3007, 93217,
    // then 2889727.
    int result = mSyncKey != null ? mSyncKey.hashCode() : 0;
    result = 31 * result + (mCollectionId != null ? mCollectionId.hashCode() : 0);
    result = 31 * result + (mCollectionStatus != null ? mCollectionStatus.hashCode() : 0);
    result = 31 * result + (mClassType != null ? mClassType.hashCode() : 0);
    return result;
  }

  /**
   * Resolves to the Encoder method for CollectionSyncEvent through the static type of this.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
