/*
 * Implements Email2ConversationIndexEncoder with both encode overloads empty, so nothing reaches
 * the writer from either the stream or the timestamp history.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.List;

public class StubEmail2ConversationIndexEncoder  implements Email2ConversationIndexEncoder {

  /**
   * The stream is neither read nor closed here.
   */
  @Override
  public void encode(AsWriter writer, InputStream bencoded) throws IOException {

  }

  /**
   * The history is never iterated, so null, empty and long lists behave alike.
   */
  @Override
  public void encode(AsWriter writer, List<ZonedDateTime> conversationIndexHistory) throws IOException {

  }
}
