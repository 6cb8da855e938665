/*
 * Holds a parsed Sync request: its collections plus optional partial, wait, heartbeat and
 * window-size values. Jackson builds it from JSON and writes it back through its getters, so the
 * same object can be cached and reloaded. Collections stay mutable after construction, and the
 * cache code appends, replaces and edits them in place. equals and hashCode cover all five fields,
 * and hasParsingError scans every nested command.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;

import java.util.ArrayList;
import java.util.List;

public class SyncCommand implements Command
{
  private final       Optional<Boolean> mIsPartial;
  private final Optional<Long>          mWait;
  private final Optional<Long>          mHeartbeat;
  private final Optional<Integer>       mWindowSize;
  private List<SyncCollection> mCollections;

  @JsonCreator
  public SyncCommand(
    @JsonProperty("collections") List<SyncCollection> collections,
    @JsonProperty("partial") Optional<Boolean> isPartial,
    @JsonProperty("wait") Optional<Long> wait,
    @JsonProperty("heartbeat") Optional<Long> heartbeat,
    @JsonProperty("windowSize") Optional<Integer> windowSize
  )
  {
    // Copies the list so later addCollection calls never touch the caller's list; a null list
    // makes the ArrayList constructor throw NullPointerException.
    mCollections = new ArrayList<SyncCollection>(collections);
    mIsPartial = isPartial;
    mWait = wait;
    mHeartbeat = heartbeat;
    mWindowSize = windowSize;
  }

  /**
   * Double dispatch: the call resolves to the interpreter's SyncCommand overload, which is how the
   * cache code picks its Sync-specific handling.
   */
  @Override
  public <T> T create(CommandInterpreter<T> factory)
  {
    return factory.create(this);
  }

  /**
   * Jackson only treats is-prefixed getters as properties when they return boolean, so the
   * explicit name is needed for this Optional to serialize as partial and match the constructor
   * parameter on reload.
   */
  @JsonGetter("partial")
  public Optional<Boolean> isPartial()
  {
    return mIsPartial;
  }

  /**
   * Returns the live list, not a copy, so changes made through it are seen by equals, hashCode and
   * later stores.
   */
  public List<SyncCollection> getCollections()
  {
    return mCollections;
  }

  public void addCollection(SyncCollection collection)
  {
    mCollections.add(collection);
  }

  public Optional<Long> getWait()
  {
    return mWait;
  }

  public Optional<Long> getHeartbeat()
  {
    return mHeartbeat;
  }

  public Optional<Integer> getWindowSize()
  {
    return mWindowSize;
  }

  @Override
  public boolean equals(Object o)
  {
    if ( this == o )
    {
      return true;
    }
    if ( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    SyncCommand that = (SyncCommand) o;

    if ( !mCollections.equals(that.mCollections) )
    {
      return false;
    }
    if ( !mHeartbeat.equals(that.mHeartbeat) )
    {
      return false;
    }
    if ( !mIsPartial.equals(that.mIsPartial) )
    {
      return false;
    }
    if ( !mWait.equals(that.mWait) )
    {
      return false;
    }
    if ( !mWindowSize.equals(that.mWindowSize) )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mCollections.hashCode();
    result = 31 * result + mIsPartial.hashCode();
    result = 31 * result + mWait.hashCode();
    result = 31 * result + mHeartbeat.hashCode();
    result = 31 * result + mWindowSize.hashCode();
    return result;
  }

  /**
   * Copies again, so the passed list (for example the cache's merge list) is not shared with this
   * command afterwards.
   */
  public void setCollections(List<SyncCollection> collections)
  {
    mCollections = new ArrayList<SyncCollection>(collections);
  }

  @Override
  public boolean hasParsingError()
  {
    boolean parsingError = false;
    // The break leaves only the inner loop, so the outer loop still visits the remaining
    // collections. The flag never goes back to false, so the result is true when any command in
    // any collection reports an error.
    for (SyncCollection collection : getCollections() )
    {
      for (CommandInSync command : collection.getCommands())
      {
        if(command.hasParsingError())
        {
          parsingError = true;
          break;
        }
      }
    }
    return parsingError;
  }
}
