/*
 * Wraps one Add sent by the device: its client id, the item's application data and its item type,
 * and it can be rebuilt from JSON through the annotated constructor. It reports a parsing error
 * only when its application data does, asks for the sync key to be updated, and is never a fetch.
 * interpret dispatches this object, with the action factory, to the interpreter's overload for
 * Adds.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;

import java.util.List;
import java.util.Objects;

/**
 * An Add sent by the device: a new item, with the id the device gave it.
 */
public class SyncAddCommand implements CommandInSync
{
  private final String mClientId;
  private final ApplicationData mApplicationData;
  private final ItemType mItemType;

  @JsonCreator
  public SyncAddCommand(
    @JsonProperty("clientId") String clientId,
    @JsonProperty("applicationData") ApplicationData applicationData,
    @JsonProperty("itemType") ItemType itemType
  )
  {
    mClientId = clientId;
    mApplicationData = applicationData;
    mItemType = itemType;
  }

  /**
   * Returns the raw id, possibly null, under the JSON name "clientId"; other code reads it through
   * getClientId.
   */
  @JsonProperty("clientId")
  public String getClientIdValue()
  {
    return mClientId;
  }

  public ApplicationData getApplicationData()
  {
    return mApplicationData;
  }

  public ItemType getItemType()
  {
    return mItemType;
  }

  public Optional<String> getClientId()
  {
    // Wraps the id, so a missing client id becomes an empty Optional instead of null.
    return Optional.ofNullable(mClientId);
  }

  @Override
  public boolean hasParsingError()
  {
    // Delegates to the application data, so a NumberFormatException recorded by EmailDataParser
    // shows up here; contact and note data always give false.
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
    interpreter.interpret(this, actionFactory);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a plain
    // SyncAddCommand.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    SyncAddCommand that = (SyncAddCommand) o;
    // Data equality follows each data class's own equals, so two Adds whose data differ only in
    // body compare equal.
    return Objects.equals(mClientId, that.mClientId)
      && Objects.equals(mApplicationData, that.mApplicationData)
      && Objects.equals(mItemType, that.mItemType);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mClientId, mApplicationData, mItemType);
  }
}
