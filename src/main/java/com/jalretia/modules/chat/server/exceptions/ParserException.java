package com.jalretia.modules.chat.server.exceptions;

/**
 * A request could not be turned into a command.
 */
public class ParserException extends ChatException
{
  public ParserException(String message)
  {
    super(message);
  }
}
