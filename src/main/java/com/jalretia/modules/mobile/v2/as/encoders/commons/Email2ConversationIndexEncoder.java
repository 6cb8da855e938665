/*
 * Contract with two overloads for writing a conversation index. One takes the index from an
 * InputStream; the other gets it from a list of date-times.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.List;

public interface Email2ConversationIndexEncoder
{
  void encode(AsWriter writer, InputStream indexStream)
    throws IOException;

  void encode(AsWriter writer, List<ZonedDateTime> dateTime)
    throws IOException;
}
