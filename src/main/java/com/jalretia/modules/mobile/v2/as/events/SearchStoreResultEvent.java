/*
 * Describes one hit in a search store, and each of its five parts is optional, so a result can
 * carry any mix of ids, an item type, email properties and directory properties. Jackson builds it
 * through the annotated constructor from the matching JSON fields. encode hands it to the
 * Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchGalProperty;

import java.io.IOException;
import java.util.List;

/**
 * One result of a search store.
 */
public class SearchStoreResultEvent implements Event
{
  private final Optional<String> mLongId;
  private final Optional<String> mCollectionId;
  private final Optional<ItemType> mClassType;
  /**
   * WriteSearchPropertiesEvent is itself an Event, so the nested properties have an encode method
   * of their own.
   */
  private final Optional<WriteSearchPropertiesEvent> mProperties;
  /**
   * Both the Optional and the list inside it are stored by reference, not copied, so an empty list
   * that is present stays distinct from an absent one.
   */
  private final Optional<List<SearchGalProperty>> mGalProperties;

  @JsonCreator
  public SearchStoreResultEvent(
    @JsonProperty("longId") Optional<String> longId,
    @JsonProperty("collectionId") Optional<String> collectionId,
    @JsonProperty("classType") Optional<ItemType> classType,
    @JsonProperty("properties") Optional<WriteSearchPropertiesEvent> properties,
    @JsonProperty("galProperties") Optional<List<SearchGalProperty>> galProperties
  )
  {
    mLongId = longId;
    mCollectionId = collectionId;
    mClassType = classType;
    mProperties = properties;
    mGalProperties = galProperties;
  }

  public Optional<String> getLongId()
  {
    return mLongId;
  }

  public Optional<String> getCollectionId()
  {
    return mCollectionId;
  }

  public Optional<ItemType> getClassType()
  {
    return mClassType;
  }

  public Optional<WriteSearchPropertiesEvent> getProperties()
  {
    return mProperties;
  }

  public Optional<List<SearchGalProperty>> getGalProperties()
  {
    return mGalProperties;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Resolves to the Encoder overload that takes SearchStoreResultEvent.
    encoder.encode(writer, this);
  }
}
