package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * One piece of a response. The event hands itself to the encoder overload of its own type, which
 * writes it. Events travel between servers as JSON that names their class.
 */
@JsonTypeInfo(
  use      = JsonTypeInfo.Id.CLASS,
  include  = JsonTypeInfo.As.PROPERTY,
  property = "class")
public interface Event
{
  void encode(AsWriter writer, Encoder encoder) throws IOException;
}
