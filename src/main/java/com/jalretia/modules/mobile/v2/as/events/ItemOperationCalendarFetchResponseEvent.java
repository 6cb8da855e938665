/*
 * Reports one calendar item fetched through ItemOperations: its server id, an
 * ItemOperationsResponseStatus and, when there is one, the calendar data. Jackson builds it from
 * the serverId, status and calendarEventData properties. encode then hands it to the Encoder, and
 * Java picks the overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

/**
 * One calendar item fetched by ItemOperations.
 */
public class ItemOperationCalendarFetchResponseEvent implements Event
{
  private final String mServerId;
  private final ItemOperationsResponseStatus mStatus;
  /**
   * Optional lets an event carry a status with no calendar body. Readers must check it before use
   * and read the status to learn the outcome.
   */
  private final Optional<CalendarEventData> mCalendarEventData;

  @JsonCreator
  public ItemOperationCalendarFetchResponseEvent(
    @JsonProperty("serverId") String serverId,
    @JsonProperty("status") ItemOperationsResponseStatus status,
    @JsonProperty("calendarEventData") Optional<CalendarEventData> calendarEventData
  )
  {
    mServerId = serverId;
    mStatus = status;
    mCalendarEventData = calendarEventData;
  }

  public String getServerId()
  {
    return mServerId;
  }

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  public Optional<CalendarEventData> getCalendarEventData()
  {
    return mCalendarEventData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
