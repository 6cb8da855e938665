package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;

/**
 * The Query of a Search request: either an And or an EqualTo, or free text for the directory.
 */
public class Query
{
  private final Optional<SearchAndQuery> mSearchAndQuery;
  private final Optional<SearchEqualTo>  mEqualTo;
  private final Optional<String>         mFreeText;

  public Query(Optional<SearchAndQuery> searchAndQuery, Optional<SearchEqualTo> equalTo, Optional<String> freeText)
  {
    mSearchAndQuery = searchAndQuery;
    mEqualTo = equalTo;
    mFreeText = freeText;
  }

  public Optional<SearchAndQuery> getSearchAndQuery()
  {
    return mSearchAndQuery;
  }

  public Optional<SearchEqualTo> getEqualTo()
  {
    return mEqualTo;
  }

  public Optional<String> getFreeText()
  {
    return mFreeText;
  }
}
