package com.jalretia.modules.chat.server.exceptions;

/**
 * The chat database could not be read or written; the cause holds the database error.
 */
public class ChatDbException extends ChatException
{
  public ChatDbException(Throwable cause)
  {
    super("Chat database error: " + cause.getMessage(), cause);
  }
}
