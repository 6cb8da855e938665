package com.jalretia.modules.chat.server.exceptions;

/**
 * A request lacks a parameter its command needs.
 */
public class MissingParameterException extends ChatException
{
  public MissingParameterException(String parameter)
  {
    super("Missing parameter " + parameter);
  }
}
