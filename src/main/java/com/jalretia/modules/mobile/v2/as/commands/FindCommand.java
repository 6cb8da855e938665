/*
 * Carries a Find request's search id and search parameters, both optional, and sends itself to the
 * interpreter's Find overload. Jackson can rebuild it through the annotated constructor, which
 * maps the searchId and executeSearch properties back onto the fields. Equality is by value over
 * both fields, with hashCode built from the same pair so the two agree.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;

/**
 * A Find request.
 */
public class FindCommand implements Command
{
  private final Optional<String> mSearchId;
  private final Optional<ExecuteSearch> mExecuteSearch;

  @JsonCreator
  public FindCommand(
    @JsonProperty("searchId") Optional<String> searchId,
    @JsonProperty("executeSearch") Optional<ExecuteSearch> executeSearch
  )
  {
    mSearchId = searchId;
    mExecuteSearch = executeSearch;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    // Here this has the static type FindCommand, so the call resolves to the Find overload.
    return interpreter.create(this);
  }

  public Optional<String> getSearchId()
  {
    return mSearchId;
  }

  public Optional<ExecuteSearch> getExecuteSearch()
  {
    return mExecuteSearch;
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
    FindCommand that = (FindCommand) o;
    // Relies on Optional equality, which in turn relies on ExecuteSearch.equals comparing its own
    // four fields.
    return java.util.Objects.equals(mSearchId, that.mSearchId)
      && java.util.Objects.equals(mExecuteSearch, that.mExecuteSearch);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(mSearchId, mExecuteSearch);
  }
}
