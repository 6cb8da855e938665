/*
 * Holds one SearchGalProperty as an immutable event. Jackson builds it from a JSON "property"
 * field through the annotated constructor, and encode passes it back to the Encoder to be written.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchGalProperty;

import java.io.IOException;

/**
 * One property of a directory entry found by a search.
 */
public class SearchGalPropertyEvent implements Event
{
  private final SearchGalProperty mProperty;

  @JsonCreator
  public SearchGalPropertyEvent(
    @JsonProperty("property") SearchGalProperty property
  )
  {
    mProperty = property;
  }

  public SearchGalProperty getProperty()
  {
    return mProperty;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Passing this picks the Encoder overload for this exact class at compile time, so each event
    // class needs a matching overload on Encoder.
    encoder.encode(writer, this);
  }
}
