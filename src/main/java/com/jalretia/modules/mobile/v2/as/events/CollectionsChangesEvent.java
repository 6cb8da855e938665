/*
 * Carries three lists for a folder sync response: added and updated folders as change records, and
 * deleted folders as bare strings. The event passes itself to the matching encoder overload.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionChange;

import java.io.IOException;
import java.util.List;

/**
 * The folders added, changed and deleted since the device's last FolderSync.
 */
public class CollectionsChangesEvent implements Event
{
  private final List<CollectionChange> mAdded;
  private final List<CollectionChange> mUpdated;
  /**
   * A deletion keeps only a string per folder, while additions and updates keep full
   * CollectionChange records.
   */
  private final List<String> mDeleted;

  @JsonCreator
  public CollectionsChangesEvent(
    @JsonProperty("added") List<CollectionChange> added,
    @JsonProperty("updated") List<CollectionChange> updated,
    @JsonProperty("deleted") List<String> deleted
  )
  {
    // The lists are stored as passed, so any later change the caller makes to them shows through
    // the getters.
    mAdded = added;
    mUpdated = updated;
    mDeleted = deleted;
  }

  public List<CollectionChange> getAdded()
  {
    return mAdded;
  }

  public List<CollectionChange> getUpdated()
  {
    return mUpdated;
  }

  public List<String> getDeleted()
  {
    return mDeleted;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The overload is chosen by this class's static type.
    encoder.encode(writer, this);
  }
}
