/*
 * Holds the And part of a mailbox Search request: optional free text, folder collection ids and
 * optional lower and upper received-date bounds. SearchRequestInterpreter reads each one into its
 * own space-terminated query fragment.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * The And of a mailbox Search query: free text, the folders to search in and a received-date
 * range.
 */
public class SearchAndQuery
{
  private final Optional<String>        mFreeText;
  /**
   * Stored as passed, not copied; an empty list adds no folder clause, and ids "a" and "b" give
   * (inid:"a" OR inid:"b").
   */
  private final List<String>            mCollectionIds;
  private final Optional<ZonedDateTime> mGreaterThan;
  private final Optional<ZonedDateTime> mLessThan;

  public SearchAndQuery(
    Optional<String> freeText,
    List<String> collectionIds,
    Optional<ZonedDateTime> greaterThan,
    Optional<ZonedDateTime> lessThan
  )
  {
    mFreeText = freeText;
    mCollectionIds = collectionIds;
    mGreaterThan = greaterThan;
    mLessThan = lessThan;
  }

  public Optional<String> getFreeText()
  {
    return mFreeText;
  }

  public List<String> getCollectionIds()
  {
    return mCollectionIds;
  }

  public Optional<ZonedDateTime> getGreaterThan()
  {
    return mGreaterThan;
  }

  public Optional<ZonedDateTime> getLessThan()
  {
    return mLessThan;
  }
}
