/*
 * Holds a Search request's store name, its query and optional result options, and sends itself to
 * the interpreter's Search overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.Query;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

/**
 * A Search request.
 */
public class SearchCommand implements Command
{
  /**
   * Name and query are plain references and are stored without any null check.
   */
  private final String mName;
  private final Query mQuery;
  private final Optional<SyncOptions> mOptions;

  public SearchCommand(
    String name,
    Query query,
    Optional<SyncOptions> options
  )
  {
    mName = name;
    mQuery = query;
    mOptions = options;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public String getName()
  {
    return mName;
  }

  public Query getQuery()
  {
    return mQuery;
  }

  public Optional<SyncOptions> getOptions()
  {
    return mOptions;
  }
}
