/*
 * Describes the result of fetching one calendar item: the server id and status are required, while
 * the calendar data is optional and may be absent. Built in code or by Jackson from JSON, and
 * written by handing itself to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import javax.annotation.Nonnull;

public class CalendarFetchResponseEvent implements Event {

  private final String mServerId;
  private final SyncStatus mStatus;
  private final Optional<CalendarEventData> mCalendarEventData;

  @JsonCreator
  public CalendarFetchResponseEvent(final @Nonnull @JsonProperty("serverId") String serverId,
                                    final @Nonnull @JsonProperty("status") SyncStatus status,
                                    final @JsonProperty("calendarEventData") Optional<CalendarEventData> calendarEventData){
    mServerId = serverId;
    mStatus = status;
    mCalendarEventData = calendarEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  /**
   * Hands back the Optional as stored; an empty wrapper means no calendar data came with the
   * response.
   */
  public Optional<CalendarEventData> getCalendarEventData() {
    return mCalendarEventData;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  /**
   * Chooses the Encoder overload for CalendarFetchResponseEvent from the static type of this.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
