package com.jalretia.modules.chat.server.exceptions;

/**
 * Base of the checked failures of the legacy chat server: events, rooms, commands and storage.
 */
public class ChatException extends Exception
{
  public ChatException(String message)
  {
    super(message);
  }

  public ChatException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
