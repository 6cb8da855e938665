/*
 * Bundles a server id with the changed task event data for an existing task, creatable from JSON
 * by Jackson and written via the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.TaskEventData;

import java.io.IOException;

public class ChangeTaskEvent implements Event {

  private final String mServerId;
  private final TaskEventData mTaskEventData;

  /**
   * Takes "serverId" and "taskEventData" from JSON and stores them unchecked, so missing keys
   * become null by default.
   */
  @JsonCreator
  public ChangeTaskEvent(final @JsonProperty("serverId") String serverId,
                          final @JsonProperty("taskEventData") TaskEventData taskEventData){
    mServerId = serverId;
    mTaskEventData = taskEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public TaskEventData getTaskEventData() {
    return mTaskEventData;
  }

  /**
   * Overload resolution on this selects the Encoder method for ChangeTaskEvent.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
