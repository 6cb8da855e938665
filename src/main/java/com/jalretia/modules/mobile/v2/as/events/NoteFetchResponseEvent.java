/*
 * Reports a fetched note: its server id, a status and, when there is one, the note data. Jackson
 * builds it from the serverId, status and noteEventData properties, and encode passes it to the
 * Encoder. Unlike the ItemOperations fetch events, its status is a SyncStatus.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.NoteEventData;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

/**
 * Result of a Fetch of a note.
 */
public class NoteFetchResponseEvent implements Event
{
  private final String mServerId;
  private final SyncStatus mStatus;
  /**
   * The note data may be absent, for example when only a status is reported, so readers must check
   * the Optional first.
   */
  private final Optional<NoteEventData> mNoteEventData;

  @JsonCreator
  public NoteFetchResponseEvent(
    @JsonProperty("serverId") String serverId,
    @JsonProperty("status") SyncStatus status,
    @JsonProperty("noteEventData") Optional<NoteEventData> noteEventData
  )
  {
    mServerId = serverId;
    mStatus = status;
    mNoteEventData = noteEventData;
  }

  public String getServerId()
  {
    return mServerId;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  public Optional<NoteEventData> getNoteEventData()
  {
    return mNoteEventData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
