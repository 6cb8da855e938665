package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * A stanza no handler takes.
 */
public class UnkownStanza extends ChatException
{
  public UnkownStanza(String message)
  {
    super(message);
  }
}
