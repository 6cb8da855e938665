/*
 * Holds a parsed Fetch with just its optional server id. Unlike the change and delete commands, it
 * answers true to isFetch and false to updateSyncKey, so callers can tell it apart and leave the
 * sync key as it is. interpret passes it to the interpreter's fetch overload.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.List;
import java.util.Objects;

/**
 * A Fetch sent by the device: it asks for the whole of an item.
 */
public class SyncFetchCommand implements CommandInSync
{
  private final Optional<String> mServerId;

  @JsonCreator
  public SyncFetchCommand(
    @JsonProperty("serverId") Optional<String> serverId
  )
  {
    mServerId = serverId;
  }

  public Optional<String> getServerId()
  {
    return mServerId;
  }

  @Override
  public boolean hasParsingError()
  {
    return false;
  }

  @Override
  public boolean isFetch()
  {
    return true;
  }

  @Override
  public boolean updateSyncKey()
  {
    // Unlike Change and Delete, a fetch does not ask for the sync key to be updated.
    return false;
  }

  @Override
  public void interpret(CommandInSyncInterpreter interpreter, ActionFactoryWithSyncState actionFactory)
  {
    interpreter.interpret(this, actionFactory);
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
    SyncFetchCommand that = (SyncFetchCommand) o;
    return Objects.equals(mServerId, that.mServerId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mServerId);
  }
}
