/*
 * Wraps one ItemOperationFetchEventData for a fetched item of an ItemOperations response. Jackson
 * builds it from the "fetchEventData" property, and encode hands it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.ItemOperationFetchEventData;

import java.io.IOException;

/**
 * One fetched item of an ItemOperations response.
 */
public class ItemOperationsFetchResponseEvents implements Event
{
  /**
   * Unlike the payloads of the typed fetch events, this field is not Optional, and the constructor
   * accepts whatever it is given, null included.
   */
  private final ItemOperationFetchEventData mFetchEventData;

  @JsonCreator
  public ItemOperationsFetchResponseEvents(
    @JsonProperty("fetchEventData") ItemOperationFetchEventData fetchEventData
  )
  {
    mFetchEventData = fetchEventData;
  }

  public ItemOperationFetchEventData getFetchEventData()
  {
    return mFetchEventData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
