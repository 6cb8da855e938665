package com.jalretia.modules.chat.server.encoding;

import com.jalretia.lib.Container;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * Writes one event in the form a client reads.
 */
public interface Encoder
{
  void encode(Container output) throws ChatException;
}
