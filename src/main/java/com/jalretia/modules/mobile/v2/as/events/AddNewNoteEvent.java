/*
 * Bundles a server id with note event data for a newly added note; Jackson can create it from
 * JSON, and encode forwards it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.NoteEventData;

import java.io.IOException;

public class AddNewNoteEvent implements Event {

  private final String mServerId;
  private final NoteEventData mNoteEventData;

  /**
   * Reads the JSON keys "serverId" and "noteEventData"; values are stored as given, so a missing
   * key leaves a null field.
   */
  @JsonCreator
  public AddNewNoteEvent(final @JsonProperty("serverId") String serverId,
                          final @JsonProperty("noteEventData") NoteEventData noteEventData){
    mServerId = serverId;
    mNoteEventData = noteEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public NoteEventData getNoteEventData() {
    return mNoteEventData;
  }

  /**
   * Because this has static type AddNewNoteEvent, the matching Encoder overload for notes is the
   * one invoked.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
