package com.jalretia.modules.chat.server.exceptions;

/**
 * A request parameter has a value its command cannot use.
 */
public class InvalidParameterException extends ChatException
{
  public InvalidParameterException(String parameter, String value)
  {
    super("Invalid value \"" + value + "\" for parameter " + parameter);
  }
}
