/*
 * Carries the range and total that close a search store. Either may be absent, and Jackson builds
 * the event from the "range" and "total" properties. encode passes it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;

import java.io.IOException;

/**
 * Range and total that close a search store.
 */
public class SearchCloseStoreEvent implements Event
{
  /**
   * Range and total are independent Optionals, and nothing here checks that the total fits the
   * range.
   */
  private final Optional<String> mRange;
  private final Optional<Integer> mTotal;

  @JsonCreator
  public SearchCloseStoreEvent(
    @JsonProperty("range") Optional<String> range,
    @JsonProperty("total") Optional<Integer> total
  )
  {
    mRange = range;
    mTotal = total;
  }

  public Optional<String> getRange()
  {
    return mRange;
  }

  public Optional<Integer> getTotal()
  {
    return mTotal;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
