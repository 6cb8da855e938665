/*
 * Immutable description of one collection, built by Jackson from the JSON keys id, name, parentId
 * and collectionType. Two instances are equal only when all four fields match, and hashCode mixes
 * the same four fields, so it stays consistent with equals in hash-based sets and maps.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CollectionChange {

  private final String mId;
  private final String mName;
  private final String mParentId;
  private final CollectionType mCollectionType;

  public CollectionType getCollectionType() {
    return mCollectionType;
  }

  public String getParentId() {
    return mParentId;
  }

  public String getName() {
    return mName;
  }

  public String getId() {
    return mId;
  }

  /**
   * Jackson calls this constructor and binds each argument by its JSON property name rather than
   * by position.
   */
  @JsonCreator
  public CollectionChange(
    @JsonProperty("id") String id,
    @JsonProperty("name") String name,
    @JsonProperty("parentId") String parentId,
    @JsonProperty("collectionType") CollectionType collectionType
  ) {
    mId = id;
    mName = name;
    mParentId = parentId;
    mCollectionType = collectionType;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o){
      return true;
    }
    if(o == null || getClass() != o.getClass()){
      return false;
    }

    CollectionChange that = (CollectionChange) o;

    if(mCollectionType != that.mCollectionType){
      return false;
    }
    if(!mId.equals(that.mId)){
      return false;
    }
    if(!mName.equals(that.mName)){
      return false;
    }
    if(!mParentId.equals(that.mParentId)){
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the four fields with the usual multiplier of 31, in the order id, name, parentId,
    // type.
    int result = mId.hashCode();
    result = 31 * result + mName.hashCode();
    result = 31 * result + mParentId.hashCode();
    result = 31 * result + mCollectionType.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Prints the name followed by the constant name; a collection named Work of type
    // UserCreatedMailFolder prints Work (UserCreatedMailFolder).
    return mName + " (" + mCollectionType.name() + ")";
  }
}
