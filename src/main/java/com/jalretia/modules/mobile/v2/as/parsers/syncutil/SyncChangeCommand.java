/*
 * Holds one parsed Change command: the item's server id, an optional instance id and the parsed
 * application data. Jackson builds it from the named properties, and equals and hashCode cover all
 * three fields. Processing goes through interpret, which hands this object to the interpreter's
 * overload for changes. Its fixed answers tell callers it is not a fetch and that it asks for the
 * sync key to be updated.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;

import java.util.List;
import java.util.Objects;

/**
 * A Change sent by the device to an item it holds.
 */
public class SyncChangeCommand implements CommandInSync
{
  private final String mServerId;
  private final Optional<String> mInstanceId;
  private final ApplicationData mApplicationData;

  @JsonCreator
  public SyncChangeCommand(
    @JsonProperty("serverId") String serverId,
    @JsonProperty("instanceId") Optional<String> instanceId,
    @JsonProperty("applicationData") ApplicationData applicationData
  )
  {
    mServerId = serverId;
    mInstanceId = instanceId;
    mApplicationData = applicationData;
  }

  public String getServerId()
  {
    return mServerId;
  }

  public Optional<String> getInstanceId()
  {
    return mInstanceId;
  }

  public ApplicationData getApplicationData()
  {
    return mApplicationData;
  }

  @Override
  public boolean hasParsingError()
  {
    // A change counts as broken exactly when its application data reports a parsing error; the
    // command itself adds no checks of its own.
    return mApplicationData.hasParsingError();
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
    // Double dispatch: passing this picks the interpreter overload for SyncChangeCommand, so the
    // caller never has to test the command's type.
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
    SyncChangeCommand that = (SyncChangeCommand) o;
    return Objects.equals(mServerId, that.mServerId)
      && Objects.equals(mInstanceId, that.mInstanceId)
      && Objects.equals(mApplicationData, that.mApplicationData);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mServerId, mInstanceId, mApplicationData);
  }
}
