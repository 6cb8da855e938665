/*
 * Holds a Ping's heartbeat and watched folders and sends itself to the interpreter's Ping
 * overload. Unlike the other commands, its fields are not final: the setters let missing parts be
 * filled in after parsing. Jackson rebuilds it through the annotated constructor from heartBeat
 * and folders.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.FolderInfo;

import java.util.List;

/**
 * A Ping request: the folders to watch and for how long, in seconds. Missing parts are completed from the last Ping.
 */
public class PingCommand implements Command
{
  private Optional<Long> mHeartBeat;
  private List<FolderInfo> mFolders;

  @JsonCreator
  public PingCommand(
    @JsonProperty("heartBeat") Optional<Long> heartBeat,
    @JsonProperty("folders") List<FolderInfo> folders
  )
  {
    mHeartBeat = heartBeat;
    mFolders = folders;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<Long> getHeartBeat()
  {
    return mHeartBeat;
  }

  /**
   * Changing a field changes equals and hashCode, so an instance must not be altered while it sits
   * in a hash-based collection.
   */
  public void setHeartBeat(Optional<Long> heartBeat)
  {
    mHeartBeat = heartBeat;
  }

  public List<FolderInfo> getFolders()
  {
    return mFolders;
  }

  public void setFolders(List<FolderInfo> folders)
  {
    mFolders = folders;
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
    PingCommand that = (PingCommand) o;
    // Folder lists are equal only with the same FolderInfo elements in the same order, as
    // List.equals requires.
    return java.util.Objects.equals(mHeartBeat, that.mHeartBeat)
      && java.util.Objects.equals(mFolders, that.mFolders);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(mHeartBeat, mFolders);
  }
}
