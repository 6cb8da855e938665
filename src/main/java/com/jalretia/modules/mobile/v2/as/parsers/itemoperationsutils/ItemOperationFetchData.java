/*
 * Immutable result of ItemOperationsFetchParser, holding one Optional per child element of a fetch
 * request exactly as the parser built them. An empty field means its element never appeared. The
 * parser only ever fills the rights-management flag with true, so for that field an empty value,
 * not false, marks absence. Callers read values through the getters; nothing here checks which
 * combination of identifiers was sent.
 */
package com.jalretia.modules.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.lib.Optional;

public class ItemOperationFetchData {

  private final Optional<String> mStore;
  private final Optional<String> mLongID;
  private final Optional<String> mUriLinkId;
  private final Optional<String> mServerId;
  private final Optional<String> mCollectionId;
  private final Optional<ItemOperationOptions> mOptions;
  private final Optional<Boolean> mRemoveRightManagementProtection;
  private final Optional<String> mFileReference;

  /**
   * Argument order must match the call in ItemOperationsFetchParser, which passes the file
   * reference last, after the rights flag; the five leading String optionals share one type, so
   * swapping two would still compile.
   */
  public ItemOperationFetchData(
      Optional<String> store,
      Optional<String> longId,
      Optional<String> uriLinkId,
      Optional<String> serverId,
      Optional<String> collectionId,
      Optional<ItemOperationOptions> options,
      Optional<Boolean> removeRightManagementProtection,
      Optional<String> fileReference) {
    mStore = store;
    mLongID = longId;
    mUriLinkId = uriLinkId;
    mServerId = serverId;
    mCollectionId = collectionId;
    mOptions = options;
    mRemoveRightManagementProtection = removeRightManagementProtection;
    mFileReference = fileReference;
  }

  public Optional<String> getStore() {
    return mStore;
  }

  public Optional<String> getLongId() {
    return mLongID;
  }

  public Optional<String> getUriLinkId() {
    return mUriLinkId;
  }

  public Optional<String> getServerId() {
    return mServerId;
  }

  public Optional<String> getCollectionId() {
    return mCollectionId;
  }

  public Optional<ItemOperationOptions> getOptions() {
    return mOptions;
  }

  public Optional<Boolean> getRemoveRightManagementProtection() {
    return mRemoveRightManagementProtection;
  }

  public Optional<String> getFileReference() {
    return mFileReference;
  }
}
