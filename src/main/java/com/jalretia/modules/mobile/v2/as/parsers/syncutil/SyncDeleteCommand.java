/*
 * Holds a parsed Delete: an optional server id, an optional instance id and the collection's
 * delete-as-move setting. Each id is optional because the commands parser fills it only when its
 * tag is present. It never reports a parsing error, is not a fetch, and asks for the sync key to
 * be updated. interpret hands it to the interpreter's delete overload, and equals and hashCode use
 * all three fields.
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
 * A Delete sent by the device.
 */
public class SyncDeleteCommand implements CommandInSync
{
  private final Optional<String> mServerId;
  private final Optional<String> mInstanceId;
  /**
   * Passed in unchanged by the commands parser, so every delete read in one parse call carries the
   * same value.
   */
  private final Optional<Boolean> mDeleteAsMove;

  @JsonCreator
  public SyncDeleteCommand(
    @JsonProperty("serverId") Optional<String> serverId,
    @JsonProperty("instanceId") Optional<String> instanceId,
    @JsonProperty("deleteAsMove") Optional<Boolean> deleteAsMove
  )
  {
    mServerId = serverId;
    mInstanceId = instanceId;
    mDeleteAsMove = deleteAsMove;
  }

  public Optional<String> getServerId()
  {
    return mServerId;
  }

  public Optional<String> getInstanceId()
  {
    return mInstanceId;
  }

  public Optional<Boolean> getDeleteAsMove()
  {
    return mDeleteAsMove;
  }

  @Override
  public boolean hasParsingError()
  {
    // Always false, because a delete holds only ids and no field data whose conversion could fail.
    return false;
  }

  @Override
  public boolean isFetch()
  {
    return false;
  }

  @Override
  public boolean updateSyncKey()
  {
    return true;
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
    SyncDeleteCommand that = (SyncDeleteCommand) o;
    return Objects.equals(mServerId, that.mServerId)
      && Objects.equals(mInstanceId, that.mInstanceId)
      && Objects.equals(mDeleteAsMove, that.mDeleteAsMove);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mServerId, mInstanceId, mDeleteAsMove);
  }
}
