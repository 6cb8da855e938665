/*
 * Reports the result of fetching one task: a SyncStatus plus an optional server id and optional
 * task data, so a result can consist of the status alone. Jackson builds it from the matching JSON
 * fields. encode passes it to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

/**
 * Result of a Fetch of a task.
 */
public class TaskFetchResponseEvent implements Event
{
  private final Optional<String> mServerId;
  private final SyncStatus mStatus;
  /**
   * TaskEventData is not an Event and has no encode method of its own.
   */
  private final Optional<TaskEventData> mTaskEventData;

  @JsonCreator
  public TaskFetchResponseEvent(
    @JsonProperty("serverId") Optional<String> serverId,
    @JsonProperty("status") SyncStatus status,
    @JsonProperty("taskEventData") Optional<TaskEventData> taskEventData
  )
  {
    // All three arguments are stored unchanged, so a null Optional is not turned into an empty
    // one.
    mServerId = serverId;
    mStatus = status;
    mTaskEventData = taskEventData;
  }

  public Optional<String> getServerId()
  {
    return mServerId;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  public Optional<TaskEventData> getTaskEventData()
  {
    return mTaskEventData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
