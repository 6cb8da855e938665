/*
 * Contract with two overloads for writing a conversation id, one taking an InputStream and one
 * taking an int.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.io.InputStream;

public interface Email2ConversationIdEncoder
{
  void encode(AsWriter writer, InputStream id) throws IOException;

  void encode(AsWriter writer, int id) throws IOException;
}
