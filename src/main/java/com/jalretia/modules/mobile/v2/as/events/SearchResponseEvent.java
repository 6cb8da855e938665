/*
 * Pairs the SyncStatus of a Search response with the SearchStore that holds its results. Both are
 * set once by the Jackson constructor from the "status" and "response" fields. encode passes the
 * event to the Encoder's overload for this class, which writes it.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchStore;

import java.io.IOException;

/**
 * Status and store of a Search response.
 */
public class SearchResponseEvent implements Event
{
  private final SyncStatus mStatus;
  private final SearchStore mResponse;

  @JsonCreator
  public SearchResponseEvent(
    @JsonProperty("status") SyncStatus status,
    @JsonProperty("response") SearchStore response
  )
  {
    mStatus = status;
    mResponse = response;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  public SearchStore getResponse()
  {
    return mResponse;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The call resolves to the Encoder method that takes a SearchResponseEvent, because this has
    // that static type here.
    encoder.encode(writer, this);
  }
}
