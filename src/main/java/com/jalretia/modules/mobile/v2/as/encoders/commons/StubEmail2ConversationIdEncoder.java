/*
 * Implements Email2ConversationIdEncoder with both encode overloads empty, so neither the stream
 * form nor the int form adds anything to the writer.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.io.InputStream;

public class StubEmail2ConversationIdEncoder implements Email2ConversationIdEncoder {

  /**
   * The stream is neither read nor closed here; that is left to the caller.
   */
  @Override
  public void encode(AsWriter writer, InputStream bencoded) throws IOException {

  }

  /**
   * Any int, including zero or a negative value, produces no output.
   */
  @Override
  public void encode(AsWriter writer, int conversationId) throws IOException {

  }
}
