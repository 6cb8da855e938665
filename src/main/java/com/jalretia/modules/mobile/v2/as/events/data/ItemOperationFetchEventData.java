/*
 * Result of fetching one item: a status plus optional identifiers, range, content, version, total,
 * granted rights and content type. Both convenience constructors delegate to the thirteen-argument
 * JSON constructor and fill unused slots with no-argument Optionals: one is for file-based
 * fetches, the other records only a server id. Every field is final except the content, which
 * setData can replace after construction.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZxPair;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.ContentProvider;

import java.time.ZonedDateTime;

public class ItemOperationFetchEventData {

  private final ItemOperationsResponseStatus mStatus;
  private final Optional<String> mLinkId;
  private final Optional<String> mLongId;
  private final Optional<ItemType> mType;
  private final Optional<String> mServerId;
  private final Optional<String> mCollectionId;
  private final Optional<String> mFileReference;
  private final Optional<ZxPair<Integer, Integer>> mRange;
  private final Optional<ZonedDateTime> mVersion;
  private final Optional<Integer> mTotal;
  private final Optional<GrantedRightsEventData> mGrantedRights;
  private final Optional<String> mContentType;
  /**
   * Non-final so that setData can replace the content after construction; every other field is
   * fixed.
   */
  private Optional<ContentProvider> mData;

  /**
   * Status is the only field not wrapped in an Optional.
   */
  public ItemOperationsResponseStatus getStatus(){
    return this.mStatus;
  }

  /**
   * Sets fileReference (seventh argument), data (ninth) and contentType (thirteenth), and passes
   * no-argument Optionals for every other slot. The delegate's parameters are positional and many
   * are Optional<String>, so moving an argument to the wrong slot still compiles.
   */
  public ItemOperationFetchEventData(
    final ItemOperationsResponseStatus status,
    final String fileReference,
    final Optional<ContentProvider> data,
    final Optional<String> contentType){
    this(
      status,
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(fileReference),
      new Optional<>(),
      data,
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      contentType
    );
  }

  /**
   * Fills only serverId, the fifth delegate argument; data starts as a no-argument Optional, so
   * getData shows content only after setData is called.
   */
  public ItemOperationFetchEventData(
    final ItemOperationsResponseStatus status,
    final String serverId) {
    this(
      status,
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(serverId),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>()
    );
  }

  /**
   * Jackson builds instances through this constructor, binding each JSON key to its Optional
   * parameter; the two convenience constructors above rely on this parameter order.
   */
  @JsonCreator
  public ItemOperationFetchEventData(
    final @JsonProperty("status") ItemOperationsResponseStatus status,
    final @JsonProperty("linkId") Optional<String> linkId,
    final @JsonProperty("longId") Optional<String> longId,
    final @JsonProperty("type") Optional<ItemType> itemType,
    final @JsonProperty("serverId") Optional<String> serverId,
    final @JsonProperty("collectionId") Optional<String> collectionId,
    final @JsonProperty("fileReference") Optional<String> fileReference,
    final @JsonProperty("range") Optional<ZxPair<Integer, Integer>> range,
    final @JsonProperty("data") Optional<ContentProvider> data,
    final @JsonProperty("version") Optional<ZonedDateTime> version,
    final @JsonProperty("total") Optional<Integer> total,
    final @JsonProperty("grantedRights") Optional<GrantedRightsEventData> grantedRights,
    final @JsonProperty("contentType") Optional<String> contentType) {
    this.mStatus = status;
    this.mLinkId = linkId;
    this.mLongId = longId;
    this.mType = itemType;
    this.mServerId = serverId;
    this.mCollectionId = collectionId;
    this.mFileReference = fileReference;
    this.mRange = range;
    this.mData = data;
    this.mVersion = version;
    this.mTotal = total;
    this.mGrantedRights = grantedRights;
    this.mContentType = contentType;
  }

  public Optional<String> getLinkId() {
    return mLinkId;
  }

  public Optional<String> getLongId() {
    return mLongId;
  }

  public Optional<ItemType> getType() {
    return mType;
  }

  public Optional<String> getServerId() {
    return mServerId;
  }

  public Optional<String> getCollectionId() {
    return mCollectionId;
  }

  public Optional<String> getFileReference() {
    return mFileReference;
  }

  public Optional<ZxPair<Integer, Integer>> getRange() {
    return mRange;
  }

  public Optional<ContentProvider> getData() {
    return mData;
  }

  /**
   * Wraps the provider in a new Optional, replacing any earlier content whatever the constructor
   * received.
   */
  public void setData(final ContentProvider contentProvider) {
    this.mData = new Optional<>(contentProvider);
  }

  public Optional<ZonedDateTime> getVersion() {
    return mVersion;
  }

  public Optional<Integer> getTotal() {
    return mTotal;
  }

  public Optional<GrantedRightsEventData> getGrantedRights() {
    return mGrantedRights;
  }

  public Optional<String> getContentType() {
    return mContentType;
  }
}
