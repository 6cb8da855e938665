/*
 * Holds the search part of a Find request as four optional values that Jackson maps back by
 * property name through the annotated constructor. Equality and hash both cover all four fields,
 * so the FindCommand holding one is equal to another only when every field matches. Nothing here
 * checks that a folder id and a directory search are consistent.
 */
package com.jalretia.modules.mobile.v2.as.commands.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

/**
 * The search of a Find request: free text, in one folder or in the directory, with a range of results.
 */
public class ExecuteSearch
{
  private final Optional<String> mFreeText;
  private final Optional<String> mCollectionId;
  private final Optional<Boolean> mGalSearch;
  /**
   * Kept as the raw text the request sent; no parsing into numbers happens here.
   */
  private final Optional<String> mRange;

  @JsonCreator
  public ExecuteSearch(
    @JsonProperty("freeText") Optional<String> freeText,
    @JsonProperty("collectionId") Optional<String> collectionId,
    @JsonProperty("galSearch") Optional<Boolean> galSearch,
    @JsonProperty("range") Optional<String> range
  )
  {
    mFreeText = freeText;
    mCollectionId = collectionId;
    mGalSearch = galSearch;
    mRange = range;
  }

  public Optional<String> getFreeText()
  {
    return mFreeText;
  }

  public Optional<String> getCollectionId()
  {
    return mCollectionId;
  }

  public Optional<Boolean> getGalSearch()
  {
    return mGalSearch;
  }

  public Optional<String> getRange()
  {
    return mRange;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    ExecuteSearch that = (ExecuteSearch) o;
    // A field absent on one side but present on the other makes the searches unequal, since an
    // empty Optional never equals a full one.
    return java.util.Objects.equals(mFreeText, that.mFreeText)
      && java.util.Objects.equals(mCollectionId, that.mCollectionId)
      && java.util.Objects.equals(mGalSearch, that.mGalSearch)
      && java.util.Objects.equals(mRange, that.mRange);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(mFreeText, mCollectionId, mGalSearch, mRange);
  }
}
