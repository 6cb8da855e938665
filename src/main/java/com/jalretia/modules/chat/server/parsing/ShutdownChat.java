package com.jalretia.modules.chat.server.parsing;

import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * The chat must not serve requests, as when the licence is no longer valid.
 */
public class ShutdownChat extends ChatException
{
  public ShutdownChat()
  {
    super("The chat is not available");
  }
}
