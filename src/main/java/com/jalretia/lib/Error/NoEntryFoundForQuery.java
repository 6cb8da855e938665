package com.jalretia.lib.Error;

// Exception that can be thrown when a query doesn't return anything
public class NoEntryFoundForQuery extends ZxError
{

  public NoEntryFoundForQuery(String query)
  {
    super(ErrorCodes.NO_ENTRY_FOUND_FOR_QUERY);
    setDetail("query", query);
    // Also kept as a field so getQuery returns it without reading the details map.
    mQuery = query;
  }

  public String getQuery() { return mQuery; }

  private final String mQuery;

}
