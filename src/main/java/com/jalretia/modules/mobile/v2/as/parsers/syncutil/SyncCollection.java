/*
 * Holds one collection entry of a Sync request as parsed: sync key, item type, collection id,
 * delete-as-move flag, window size, the optional option sets and flags, the commands and the
 * optional supported-property set. Jackson creates it through the annotated constructor, matching
 * each JSON property by name. Every field but the sync option is final, and setSyncOption lets
 * later code replace the options after parsing. equals and hashCode compare all eleven fields,
 * including the command list element by element.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.parsers.CommandInSync;

import java.util.List;
import java.util.Objects;

/**
 * One Collection of a Sync request.
 */
public class SyncCollection
{
  private final String mSyncKey;
  private final ItemType mClassName;
  private final String mCollectionId;
  private final boolean mDeleteAsMove;
  private final Optional<Boolean> mChanges;
  private final int mWindowSize;
  /**
   * Not final, unlike the other fields, because setSyncOption may swap it. Since equals and
   * hashCode read it, a collection held in a hash-based set, or used as a map key, leaves its old
   * hash behind if its options are replaced while stored.
   */
  private Optional<SyncOptions> mSyncOption;
  private final Optional<SyncOptions> mSmsOptions;
  private final Optional<Boolean> mConversationMode;
  private final List<CommandInSync> mCommands;
  private final Optional<SupportedSync> mSupportedSync;

  @JsonCreator
  public SyncCollection(
    @JsonProperty("syncKey") String syncKey,
    @JsonProperty("className") ItemType className,
    @JsonProperty("collectionId") String collectionId,
    @JsonProperty("deleteAsMove") boolean deleteAsMove,
    @JsonProperty("changes") Optional<Boolean> changes,
    @JsonProperty("windowSize") int windowSize,
    @JsonProperty("syncOption") Optional<SyncOptions> syncOption,
    @JsonProperty("smsOptions") Optional<SyncOptions> smsOptions,
    @JsonProperty("conversationMode") Optional<Boolean> conversationMode,
    @JsonProperty("commands") List<CommandInSync> commands,
    @JsonProperty("supportedSync") Optional<SupportedSync> supportedSync
  )
  {
    mSyncKey = syncKey;
    mClassName = className;
    mCollectionId = collectionId;
    mDeleteAsMove = deleteAsMove;
    mChanges = changes;
    mWindowSize = windowSize;
    mSyncOption = syncOption;
    mSmsOptions = smsOptions;
    mConversationMode = conversationMode;
    // The list reference is stored as passed, and getCommands returns that same reference, so the
    // caller and this object share one list and a change through either side shows in the other.
    mCommands = commands;
    mSupportedSync = supportedSync;
  }

  public String getSyncKey()
  {
    return mSyncKey;
  }

  public ItemType getClassName()
  {
    return mClassName;
  }

  public String getCollectionId()
  {
    return mCollectionId;
  }

  /**
   * Pins the serialized name of this getter to deleteAsMove, the same name the constructor reads,
   * so a written collection can be read back.
   */
  @JsonProperty("deleteAsMove")
  public boolean isDeleteAsMove()
  {
    return mDeleteAsMove;
  }

  public Optional<Boolean> getChanges()
  {
    return mChanges;
  }

  public int getWindowSize()
  {
    return mWindowSize;
  }

  public Optional<SyncOptions> getSyncOption()
  {
    return mSyncOption;
  }

  /**
   * getSyncOption returns whatever is stored here, so a null passed in reaches callers as null
   * rather than as an empty Optional.
   */
  public void setSyncOption(Optional<SyncOptions> syncOption)
  {
    mSyncOption = syncOption;
  }

  public Optional<SyncOptions> getSmsOptions()
  {
    return mSmsOptions;
  }

  public Optional<Boolean> getConversationMode()
  {
    return mConversationMode;
  }

  public List<CommandInSync> getCommands()
  {
    return mCommands;
  }

  public Optional<SupportedSync> getSupportedSync()
  {
    return mSupportedSync;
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
    SyncCollection that = (SyncCollection) o;
    // mDeleteAsMove and mWindowSize are primitives that are boxed for Objects.equals, which then
    // compares their values; mCommands is compared element by element through each command's own
    // equals.
    return Objects.equals(mSyncKey, that.mSyncKey)
      && Objects.equals(mClassName, that.mClassName)
      && Objects.equals(mCollectionId, that.mCollectionId)
      && Objects.equals(mDeleteAsMove, that.mDeleteAsMove)
      && Objects.equals(mChanges, that.mChanges)
      && Objects.equals(mWindowSize, that.mWindowSize)
      && Objects.equals(mSyncOption, that.mSyncOption)
      && Objects.equals(mSmsOptions, that.mSmsOptions)
      && Objects.equals(mConversationMode, that.mConversationMode)
      && Objects.equals(mCommands, that.mCommands)
      && Objects.equals(mSupportedSync, that.mSupportedSync);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same eleven fields equals compares, so equal collections hash alike; the result
    // changes after setSyncOption is called.
    return Objects.hash(mSyncKey, mClassName, mCollectionId, mDeleteAsMove, mChanges, mWindowSize, mSyncOption, mSmsOptions, mConversationMode, mCommands, mSupportedSync);
  }
}
